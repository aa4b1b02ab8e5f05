/*
 * Turns a Reader of HTML into an ISDocument by running the Swing HTML parser with a callback. The
 * callback splits every text run into lowercase letter-and-digit words, Porter-stems each one and
 * appends it as a term, and records the href of each anchor start tag. Stopwords are kept during
 * parsing. isStopword compares a stem with the stems of a fixed English word list, which are built
 * once when the class loads.
 */
package ISSearch;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.tartarus.snowball.ext.porterStemmer;

/** Parses HTML or plain text into Porter-stemmed terms and the page's links. */
public class ISParser
{
    static final String[] STOPWORDS = {
	"a", "about", "after", "all", "also", "an", "and", "any", "are", "as", "at", "be", "been",
	"but", "by", "can", "could", "do", "for", "from", "had", "has", "have", "he", "her", "his",
	"how", "i", "if", "in", "into", "is", "it", "its", "more", "no", "not", "of", "on", "one",
	"or", "other", "our", "she", "so", "some", "such", "than", "that", "the", "their", "them",
	"then", "there", "these", "they", "this", "to", "up", "was", "we", "were", "what", "when",
	"which", "who", "will", "with", "would", "you", "your"
    };

    /**
     * Holds stems rather than words, so a parsed term can be looked up as is; for example "this"
     * is stored as "thi".
     */
    static final Set<String> STOPWORD_STEMS = new HashSet<String>();

    static
    {
	for (String word : STOPWORDS)
	    {
		STOPWORD_STEMS.add(stem(word));
	    }
    }

    static String stem(String word)
    {
	// A new stemmer on each call, so callers of this static helper never share one.
	porterStemmer stemmer = new porterStemmer();
	stemmer.setCurrent(word);
	stemmer.stem();
	return stemmer.getCurrent();
    }

    /** An IOException ends the parse with what was read until then. */
    public ISDocument parse(Reader r)
    {
	final ISDocument doc = new ISDocument();

	HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback()
	    {
		public void handleText(char[] data, int pos)
		{
		    // Splits on every run of characters that are neither letters nor digits; text that
		    // starts with such a character yields an empty first word, which the check below
		    // skips.
		    for (String word : new String(data).toLowerCase().split("[^\\p{L}\\p{N}]+"))
			{
			    if (!word.isEmpty())
				{
				    doc.terms.add(new ISTerm(stem(word)));
				}
			}
		}

		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos)
		{
		    Object href = a.getAttribute(HTML.Attribute.HREF);
		    // Only anchors count; an href on any other tag is ignored.
		    if (t == HTML.Tag.A && href != null)
			{
			    doc.hrefs.add(href.toString());
			}
		}
	    };

	try
	    {
		// With ignoreCharSet true, a charset declared in a meta tag does not abort the parse.
		new ParserDelegator().parse(r, callback, true);
	    }
	catch (IOException e)
	    {
	    }
	return doc;
    }

    public boolean isStopword(String stem)
    {
	return STOPWORD_STEMS.contains(stem);
    }
}
