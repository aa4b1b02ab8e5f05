/*
 * Checks the database layer against the test database. It covers creating and dropping the schema
 * from the window's Database menu, replacing a stored URL's terms on a second store, the tf, rtf,
 * idf and tfidf values createFeatures computes, and a wrong password leaving no open connection.
 * Documents are built by parsing text and then setting the link.
 */
package ISSearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URL;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ISDBTest
{
    static ISDocument doc(String link, String text)
    {
	ISDocument doc = new ISParser().parse(new StringReader(text));
	// setLink resolves the hrefs already collected, so it has to come after parse; called first,
	// getUrls would stay empty.
	doc.setLink(link);
	return doc;
    }

    @Test
    void createAndDropSchemeFromTheWindowMenu() throws Exception
    {
	ISDBCrawler db = TestSupport.freshDB();
	// Removes every table so the menu item starts from an empty database.
	db.isdb.getConnection().createStatement().execute("DROP ALL OBJECTS");
	String tables = "SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC' ORDER BY 1";

	// doClick runs the handler right away, and it opens and closes its own connection; this test's
	// connection sees the tables it made.
	ISCrawler.m.createSchemeItem.doClick();
	assertEquals(List.of("DOCUMENTS", "FEATURES", "TERMS"), TestSupport.column(db, tables));

	ISCrawler.m.dropSchemeItem.doClick();
	assertEquals(List.of(), TestSupport.column(db, tables));
	db.closeDB();
    }

    @Test
    void storeAddsADocumentAndReplacesTheTermsOfAStoredURL() throws Exception
    {
	ISDBCrawler db = TestSupport.freshDB();
	String link = "http://127.0.0.1/page.html";

	assertTrue(db.store(new URL(link), doc(link, "This is the crawling page")));
	assertEquals(List.of(link), TestSupport.column(db, "SELECT url FROM documents"));
	assertEquals(List.of("crawl", "page"), TestSupport.column(db, "SELECT stem FROM terms"));

	// Storing the same URL again keeps a single documents row and replaces its terms, with
	// stopwords dropped.
	assertTrue(db.store(new URL(link), doc(link, "Running tests")));
	assertEquals(List.of(link), TestSupport.column(db, "SELECT url FROM documents"));
	assertEquals(List.of("run", "test"), TestSupport.column(db, "SELECT stem FROM terms"));
	db.closeDB();
    }

    @Test
    void featuresHoldTfRtfIdfAndTfidf() throws Exception
    {
	ISDBCrawler db = TestSupport.freshDB();
	db.store(new URL("http://127.0.0.1/0"), doc("http://127.0.0.1/0", "crawl crawl page"));
	db.store(new URL("http://127.0.0.1/1"), doc("http://127.0.0.1/1", "crawl test"));

	assertTrue(db.isdb.createFeatures());
	ResultSet rs = db.isdb.getConnection().createStatement().executeQuery(
	    "SELECT docid, stem, tf, rtf, idf, tfidf FROM features ORDER BY docid, stem");
	// N = 2: "crawl" is in both documents (idf 0), "page" and "test" in one each (idf 1).
	double[][] expected = {{0, 2, 2 / 3.0, 0, 0}, {0, 1, 1 / 3.0, 1, 1}, {1, 1, 0.5, 0, 0}, {1, 1, 0.5, 1, 1}};
	String[] stems = {"crawl", "page", "crawl", "test"};
	for (int i = 0; i < expected.length; i++)
	    {
		assertTrue(rs.next());
		assertEquals(stems[i], rs.getString("stem"));
		assertEquals(expected[i][0], rs.getInt("docid"));
		for (int j = 1; j < 5; j++)
		    {
			// Query columns 3 to 6 are tf, rtf, idf and tfidf, so j + 2 maps j = 1 to 4 onto them;
			// for example "page" in document 0 has tf 1, rtf 1/3 of its 3 terms, idf 1, and tfidf
			// 1, which is tf times idf.
			assertEquals(expected[i][j], rs.getDouble(j + 2), 1e-6);
		    }
	    }
	assertFalse(rs.next());
	db.closeDB();
    }

    @Test
    void aWrongPasswordOpensNoConnection() throws Exception
    {
	ISDBCrawler db = new ISDBCrawler();
	// Opening with the properties file's settings succeeds first, so the failure below comes from
	// the changed password.
	assertTrue(db.openDB());
	db.closeDB();
	assertFalse(db.isdb.openConnection("issearch", "wrong", "localhost", 1521, "issearch_test"));
	// A failed open leaves no connection behind.
	assertFalse(db.isdb.isOpen());
    }
}
