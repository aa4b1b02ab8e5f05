/*
 * Declares what a runnable crawler must offer: a size-limited link queue that hands out the next
 * or best URL, depth and timeout limits, a visited check, a numeric state, start, stop and reset,
 * and hooks to parse a reader, check robots rules and read a content type.
 */
package ISSearch;

import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

public interface ISCrawlerInterface
    extends Runnable
{
    public void addLink(URL link);
    public URL getBest();
    public int getCrawlingDepth();
    public ISDocumentInterface getCurrentDocument();
    public void setCurrentDocument(ISDocumentInterface isd);
    public URL getCurrentURL();
    public int getMaxQueueSize();
    public int getQueueSize();
    public int getState();
    public void setState(int state_code);
    public int getTimeout();
    public void setTimeout(int t);
    public boolean isVisited(URL doc);
    public void setCrawlingDepth(int depth);
    public void setQueueMaxSize(int size);
    public void start();
    public void stop();
    public void reset();
    public URL getNextURL();
    public boolean isDataStructureEmpty();
    public ISDocumentInterface runParser(Reader r);
    public boolean robotSafe(URL url);
    public String getContentType(URLConnection urlConnection);
}
