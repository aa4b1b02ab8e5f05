package ISSearch;

import java.net.URL;

public interface ISDocumentInterface
{
    /**
     * Call after parsing; hrefs gathered later are not resolved.
     */
    public void setLink(String link);
    public String getLink();
    /** The document's links resolved against its link; never null. */
    public URL[] getUrls();
    /** One term per word occurrence. */
    public ISTerm[] getTerms();
}
