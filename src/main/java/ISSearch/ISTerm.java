package ISSearch;

/** One occurrence of a word in a document, as its stem. */
public class ISTerm
{
    /**
     * Already stemmed; a document holds one ISTerm per occurrence, duplicates included.
     */
    String stem;

    public ISTerm(String stem)
    {
	this.stem = stem;
    }

    public String getStem()
    {
	return stem;
    }
}
