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

    public void setLink(String link)
    {
	this.link = link;
    }

    public String getLink()
    {
	return link;
    }

    /** Hrefs that form no URL against the link are left out. */
    public URL[] getUrls()
    {
	List<URL> urls = new ArrayList<URL>();
	for (String href : hrefs)
	    {
		try
		    {
			urls.add(new URL(link == null ? null : new URL(link), href));
		    }
		catch (MalformedURLException e)
		    {
		    }
	    }
	return urls.toArray(new URL[0]);
    }

    public ISTerm[] getTerms()
    {
	return terms.toArray(new ISTerm[0]);
    }
}
