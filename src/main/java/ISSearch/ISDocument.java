package ISSearch;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A parsed page: its stemmed terms and the href values of its links. */
public class ISDocument
    implements ISDocumentInterface
{
    String link;
    List<String> hrefs = new ArrayList<String>();
    List<ISTerm> terms = new ArrayList<ISTerm>();
    URL[] urls = new URL[0];

    /** Resolves the hrefs against the link once; those that form no URL are left out. */
    public void setLink(String link)
    {
	this.link = link;
	// A malformed link makes every href throw, so urls ends up empty.
	List<URL> resolved = new ArrayList<URL>();
	for (String href : hrefs)
	    {
		try
		    {
			resolved.add(new URL(new URL(link), href));
		    }
		catch (MalformedURLException e)
		    {
		    }
	    }
	urls = resolved.toArray(new URL[0]);
    }

    public String getLink()
    {
	return link;
    }

    public URL[] getUrls()
    {
	return urls;
    }

    public ISTerm[] getTerms()
    {
	return terms.toArray(new ISTerm[0]);
    }
}
