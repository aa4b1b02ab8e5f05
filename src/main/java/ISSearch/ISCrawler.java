/*
 * Crawls web pages level by level on a background thread, driven by a Swing window that calls
 * start, stop and reset. run opens the database through ISDBCrawler. It then takes URLs from the
 * head of vectorToSearch via getNextURL, checks robots.txt and the content type, parses each page
 * with ISParser, queues its links through addLink and stores the document. After the loop it
 * builds tf-idf features in ISDB. vectorToSearch holds QueueElement pairs of URL and level,
 * vectorSearched holds the URLs already taken, and crawl_level is the level being processed,
 * shared by addLink, getNextURL and run.
 */
package ISSearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

//VECTORSEARCHED 	SROBAZEI TA LINKS POU TELIKA EXEI TO CRAWLER 
//VECTORTOSEARCH	SROBAZEI PROS EPEKSERGASIA pairs <url, crawl_level>
public class ISCrawler
    implements ISCrawlerInterface
{
    /**
     * Shared window that receives progress messages; main attaches the crawler to it and shows it.
     */
    static MainGUI m = new MainGUI();
    
    static final String  DISALLOW = "Disallow:";

    /**
     * Static limits, so setCrawlingDepth, setQueueMaxSize and setTimeout change them for every
     * instance; TIMEOUT is in milliseconds and is used for both connect and read.
     */
    static int        	MAX_CRAWL_DEPTH = 3;
    static int        	MAX_QUEUE_SIZE = 500;
    static int        	TIMEOUT = 2000;
    
    static ISDocumentInterface CURRENT_DOCUMENT = null;
    
    int crawl_level;
    ISDB isdb = new ISDB();
    
    Vector vectorToSearch = new Vector();
    Vector vectorSearched = new Vector();
    
    /**
     * Volatile because start and stop write it on the caller's thread while run polls it on the
     * crawl thread to decide whether to go on.
     */
    static volatile int crawler_state = 200; 	//crawler_state = 200 => CRAWLER NOT BUSY
    //crawler_state = 100 => CRAWLER BUSY

    public void addLink(URL link)
    {
	// run has already raised crawl_level by one before calling, so the link is kept at that child
	// level. With MAX_CRAWL_DEPTH 3, links on level-0 pages are queued as level 1 and links on
	// level-1 pages as level 2, while links on level-2 pages reach 3 + 1 > 3 here and are dropped.
	if (crawl_level + 1 > MAX_CRAWL_DEPTH) {return;}
	
	QueueElement qelem = new QueueElement();
	qelem.url = link;
	qelem.crawl_level = crawl_level;
	
	// The linear scan rejects a URL already waiting in the queue, so a link found on several pages
	// is queued once; isVisited then rejects URLs already taken.
	for (int i=0; i<vectorToSearch.size(); i++)
	    {
		if (((QueueElement) vectorToSearch.elementAt(i)).url.equals(link)) {return;}
	    }
	
 	if (!isVisited(link) && crawl_level <= MAX_CRAWL_DEPTH)
 	    {
 		vectorToSearch.addElement(qelem);
 	    }
    }

    public URL getBest()
    {
	return getNextURL();
    }
 
    public int getCrawlingDepth()
    {
	return MAX_CRAWL_DEPTH;
    }
    
    public ISDocumentInterface getCurrentDocument()
    {
	return CURRENT_DOCUMENT;
    }
    
    public void setCurrentDocument(ISDocumentInterface isd)
    {
	CURRENT_DOCUMENT = isd;
    }
    
    /**
     * vectorSearched holds the URLs added by getNextURL, so the last one is the page most recently
     * taken; Vector.lastElement throws NoSuchElementException before the first page.
     */
    public URL getCurrentURL()
    {
	return (URL) vectorSearched.lastElement();
    }
    
    public int getMaxQueueSize()
    {
	return MAX_QUEUE_SIZE;
    }
    
    public int getQueueSize()
    {
	return vectorToSearch.size();
    }
   
    public int getState()
    {
	return crawler_state;
    }
   
    public void setState(int state_code)
    {
	crawler_state = state_code;
    }
   
    public int getTimeout()
    {
	return TIMEOUT;
    }
    
    public void setTimeout(int t)
    {
	TIMEOUT = t;
    }
    
    public boolean isVisited(URL doc)
    {
 	for (int i=0; i<vectorSearched.size(); i++)
 	    {
 		if (vectorSearched.elementAt(i).equals(doc))
 		    {
 			return true;
 		    }
 	    }
 	
 	return false;
    }
    
    public void setCrawlingDepth(int depth)
    {
	MAX_CRAWL_DEPTH = depth;
    }
    
    public void setQueueMaxSize(int size)
    {
	MAX_QUEUE_SIZE = size;
    }
    
    /**
     * The state is set to busy before the thread starts, so the loop condition in run sees 100 on
     * its first check.
     */
    public void start()
    {
	Thread crawl = new Thread(this);
	System.out.println("Start");
	setState(100);
	crawl.start();
    }
    
    /**
     * Only changes the shared state; run notices it at its next loop check or at the content-type
     * test, then still builds features and closes the database.
     */
    public void stop()
    {
	System.out.println("Stop");
	setState(200);
    }
    
    /**
     * Clears both vectors and the current level but leaves the static limits as they are.
     */
    public void reset()
    {
 	crawl_level = 0;
 	vectorSearched.removeAllElements();
 	vectorToSearch.removeAllElements();
 	System.out.println("Reset");
 	setState(200);
    }
    
    public void run()
    {
 	ISDocumentInterface isd;
	ISDBCrawler dbcrawler = new ISDBCrawler();
	
	m.addInformation("Opening connection to database...");

	boolean dbopen_success = dbcrawler.openDB();
 	// Takes the ISDB held by dbcrawler, so createFeatures after the loop runs on the same
 	// connection the pages were stored through.
 	isdb = dbcrawler.isdb;
 	
 	if (getState() == 100)
 	    {
 		m.addInformation("(started)");
 	    }

	if (!dbopen_success)
 	    {
 		System.err.println("openDB failed!");
 		m.addInformation("openDB failed!");
 	    }
 	else
 	    {
 		m.addInformation("Connection established.");
 	    }
 	
  	while(!isDataStructureEmpty() && (getState() == 100) && 
 	      crawl_level <= MAX_CRAWL_DEPTH && dbopen_success)
	    {
		URL url=null;
		
	    	if (getState() == 100) {url = this.getNextURL();}
	    	
		// robots.txt is checked first, and only plain http URLs are fetched; anything else,
		// including a null from getNextURL, is only reported on stderr.
		if (url != null && robotSafe(url) && "http".equals(url.getProtocol()))
		    {
			// An IOException or NullPointerException anywhere while handling this page is caught
			// and ignored, so the loop moves on to the next URL.
			try
			    {
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(TIMEOUT);
				urlConnection.setReadTimeout(TIMEOUT);
				
				m.addInformation("CONNECTION OPENED: " + url.toString());
				
				InputStream urlstream = urlConnection.getInputStream();
				InputStreamReader urlstreamreader = new InputStreamReader(urlstream);
				
				String type = getContentType(urlConnection);
				
				// With no Content-Type header, the type is guessed from the first bytes of the
				// stream, falling back to text/html, so untyped responses are still parsed.
				if(type == null)
				    {
					String tempContentType = URLConnection.guessContentTypeFromStream(urlstream);
					
					if (tempContentType == null)
					    {
						type = "text/html";
					    }
					else {type = tempContentType;}
				    }
				
				m.addInformation("CONTENT GOT: " + type);
				
				// The && terms bind first, so the page is skipped when its type is neither
				// text/html nor text/plain, or when the crawler was stopped meanwhile.
				if ((type != null) && !("text/html".equals(type)) && 
				    !("text/plain".equals(type)) || getState() != 100)
				    {
					urlstreamreader.close();
					continue;
				    }
				
				m.addInformation("PARSING DOC: " + url.toString());
				
				isd = runParser(urlstreamreader);
				isd.setLink(url.toString());
				
				this.setCurrentDocument(isd);
				
				m.addInformation("PARSING FINISHED");
				
				// Each link is queued with crawl_level raised by one, so addLink records it at the
				// child level; the decrement restores the level for the next link. Once the queue
				// is full, the remaining links are not added.
				if (crawl_level < MAX_CRAWL_DEPTH) 
				    {
					for (int i=0; i<isd.getUrls().length; i++) 
					    {
						crawl_level++;
						
						if (getQueueSize() < getMaxQueueSize()) 
						    {
							addLink(isd.getUrls()[i]);
							
							m.addInformation("ADDING URL " + 
									 isd.getUrls()[i].toString() + " TO QUEUE...");
							
							//PROGRESSBAR
							m.updateProgressBar((i+1), isd.getUrls().length);
						    }
						
						crawl_level--;
					    }
				    }
				
				//PROGRESSBAR RESET
				m.updateProgressBar(0,0);
				
				//STORE DOCUMENT TO DATABASE
				dbcrawler.store(url, isd); 
				
				urlstream.close();
				urlstreamreader.close();
			    }
			catch (IOException e)
			    {
			    }
			catch (NullPointerException e)
			    {
			    }
		    }
		else {System.err.println("unsupported site");}
 		
 	    }
	
	//CREATE TABLE FEATURES AND CALCULATE tf-idf
	isdb.createFeatures();
	
	// An empty queue means the crawl ran out of work, so the window is reset and the state goes
	// back to idle; the check below then also reports it as stopped.
	if (isDataStructureEmpty())
 	    {
		m.setInformationLabelText("(done)");
		m.setCrawlerStateLabelText("---");
		m.enableItems(true);
		
		setState(200);
 	    }
 	
 	if (getState() == 200)
 	    {
 		m.addInformation("(stopped)");
 		m.enableItems(true);
 	    }
 	
	m.addInformation("Closing connection to database...");
 	dbcrawler.closeDB();
    }
    
    /**
     * Reads the queue head without removing it. If that element is deeper than the current level,
     * the level is raised and the call repeats on the same head, so levels are handled in order.
     * Once crawl_level reaches MAX_CRAWL_DEPTH it returns null without dequeuing. The caller must
     * make sure the queue is not empty, because elementAt(0) throws otherwise.
     */
    public URL getNextURL()
    {
 	QueueElement qelem = (QueueElement) vectorToSearch.elementAt(0);
 	
 	if (crawl_level >= MAX_CRAWL_DEPTH) {return null;}
 	
 	if (qelem.crawl_level > crawl_level) 
 	    {
 		crawl_level++;
 		return getNextURL();
 	    }
 	
	m.addInformation("GETTING NEXT URL...");
 	URL temp = qelem.url;
 	// Recording the URL as searched before it is processed keeps isVisited from queuing it again
 	// while its own links are added.
 	vectorSearched.addElement(temp);
	vectorToSearch.removeElementAt(0);
	
	m.addInformation("NEXT URL GOT: " + temp.toString());
	return temp;
    }
    
    public boolean isDataStructureEmpty()
    {
 	if (vectorToSearch.isEmpty())
 	    {
 		return true;
 	    }
 	else {return false;}
    }
	
    public ISDocumentInterface runParser(Reader r)
    {
 	ISParser p = new ISParser();
 	return p.parse(r);
    }
    
    /**
     * Fetches robots.txt from the same host over http and returns false when the URL's path starts
     * with any Disallow value, whichever User-agent block that value sits in.
     */
    public boolean robotSafe(URL url)
    {	
	String strHost = url.getHost();
	System.out.println(strHost);
	
	// form the URL of the robots.txt file
	String strRobot = "http://" + strHost + "/robots.txt";
	URL urlRobot;
	try 
	    {
		urlRobot = new URL(strRobot);
	    } 
	catch (MalformedURLException e) 
	    {
		// something weird is happening, so don't trust it
		return false;
	    }
	
	String strCommands;
	InputStream urlRobotStream = null;
	try
	    {
		URLConnection robotConnection = urlRobot.openConnection();
		robotConnection.setConnectTimeout(TIMEOUT);
		robotConnection.setReadTimeout(TIMEOUT);
		urlRobotStream = robotConnection.getInputStream();
		
		// read in entire file
		byte b[] = new byte[1000];
		// An empty robots.txt makes this first read return -1, which new String rejects with
		// StringIndexOutOfBoundsException, so the URL is then treated as disallowed.
		int numRead = urlRobotStream.read(b);
		strCommands = new String(b, 0, numRead);
		while (numRead != -1) 
		    {
			numRead = urlRobotStream.read(b);
			if (numRead != -1)
			    {
				String newCommands = new String(b, 0, numRead);
				strCommands += newCommands;
			    }
		    }
		urlRobotStream.close();
	    } 
	catch (IOException e)
	    {
		// if there is no robots.txt file,
		// it is OK to search
		return true;
	    }
	catch (IllegalArgumentException e) 
	    {
		return false;
	    } 
	catch (StringIndexOutOfBoundsException e) 
	    {
		return false;
	    }
	finally
	    {
		try {if (urlRobotStream != null) {urlRobotStream.close();}} catch (IOException e) {}
	    }
	
	// assume that this robots.txt refers to us
	// and search for "Disallow:" commands.
	String strURL = url.getFile();
	int index = 0;
	
	// For example, with "Disallow: /private" the token after the colon is "/private", so a URL
	// whose file is "/private/a.html" starts with it at index 0 and is refused; a Disallow with
	// nothing after it at the end of the file ends the scan.
	while ((index = strCommands.indexOf(DISALLOW, index)) != -1) 
	    {
		index += DISALLOW.length();
		String strPath = strCommands.substring(index);
		
		StringTokenizer st = new StringTokenizer(strPath);
		
		if (!st.hasMoreTokens())
		    {
			break;
		    }
		String strBadPath = st.nextToken();
		
		// if the URL starts with a disallowed path,
		// it is not safe
		if (strURL.indexOf(strBadPath) == 0)
		    {
			return false;
		    }
	    }
	
	return true;
    }
    
    public String getContentType(URLConnection urlConnection)
    {
	String contentType = urlConnection.getContentType();
	
	// Splitting on ';' and whitespace keeps only the media type, e.g. "text/html; charset=UTF-8"
	// gives "text/html". A missing header gives null, and run then sniffs the stream.
	if (contentType == null) {return null;}
	StringTokenizer s = new StringTokenizer(contentType," \t\n\r\f,.;:?!",false);
	
	// Only the first token is used; a header made only of delimiters would leave no token, and
	// nextElement would then throw NoSuchElementException.
	return s.nextElement().toString();
    }
    
    /**
     * Creates the crawler, hands it to the shared window and shows the window; crawling begins
     * only when start is called.
     */
    public static void main(String[] args)
    {
	m.crawler = new ISCrawler();
	m.setVisible(true);
    }
}
