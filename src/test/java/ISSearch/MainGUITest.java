/*
 * Drives the shared window that ISCrawler.main shows, pressing its buttons with doClick. A bad
 * start URL must log an error and leave the crawler's state and the Start button unchanged. A
 * start from the window must pass its depth and timeout to the crawler, crawl, and re-enable the
 * inputs once the crawl is done.
 */
package ISSearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class MainGUITest
{
    static MainGUI m = ISCrawler.m;

    @BeforeAll
    static void start()
    {
	ISCrawler.main(new String[0]);
    }

    @Test
    void mainShowsTheSharedWindowWithACrawler()
    {
	assertTrue(m.isShowing());
	assertInstanceOf(ISCrawler.class, m.crawler);
    }

    @Test
    void startWithoutAURLLogsTheMistakeAndStartsNothing()
    {
	m.urlField.setText("");
	m.startButton.doClick();
	assertTrue(m.log.getText().contains("Not a valid start URL"));
	// The state code must still be 200 and Start still enabled, so nothing began.
	assertEquals(200, m.crawler.getState());
	assertTrue(m.startButton.isEnabled());
    }

    @Test
    void startFromTheWindowCrawlsWithTheLimitsSetThere() throws Exception
    {
	HttpServer site = TestSupport.serve("/index.html", "text/html", "<a href=\"a.html\">windows</a>",
					    "/a.html", "text/html", "beyond the depth");
	ISDBCrawler db = TestSupport.freshDB();
	m.crawler.reset();
	m.urlField.setText(TestSupport.url(site, "/index.html"));
	// Depth 1 keeps the crawl to the start page, so a.html is never stored.
	m.depthSpinner.setValue(1);
	m.timeoutSpinner.setValue(1500);
	m.log.setText("");

	m.startButton.doClick();
	// Right after the click, Reset is disabled while Stop stays enabled.
	assertTrue(!m.resetButton.isEnabled() && m.stopButton.isEnabled());
	TestSupport.awaitLog("Closing connection to database...");
	site.stop(0);

	assertEquals(List.of(TestSupport.url(site, "/index.html")), TestSupport.column(db, "SELECT url FROM documents"));
	// "windows" is stored as its stem "window".
	assertEquals(List.of("window"), TestSupport.column(db, "SELECT stem FROM features"));
	assertEquals(1500, m.crawler.getTimeout());
	assertEquals("(done)", m.informationLabel.getText());
	// The inputs are on again once the crawl has finished.
	assertTrue(m.startButton.isEnabled() && m.databaseMenu.isEnabled());
	db.closeDB();
    }
}
