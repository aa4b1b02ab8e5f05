package ISSearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ISCrawlerTest
{
    /**
     * Pages served with this type, charset parameter included, are treated as HTML by the crawls
     * below.
     */
    static final String HTML = "text/html; charset=UTF-8";

    @Test
    void parserStemsWordsAndResolvesLinks()
    {
	ISDocument doc = new ISParser().parse(new StringReader(
	    "<html><body><p>This is the crawling test</p><a href=\"a.html\">Running pages</a>"
	    + "<a href=\"/b/c.html\">x</a><a href=\"foo://bad\">y</a></body></html>"));
	doc.setLink("http://127.0.0.1:8000/dir/index.html");

	List<String> stems = new ArrayList<String>();
	for (ISTerm term : doc.getTerms()) {stems.add(term.getStem());}
	// Every word occurrence becomes a term and stopwords are kept: "This is the" gives "thi", "i"
	// and "the", and anchor text counts as well.
	assertEquals(List.of("thi", "i", "the", "crawl", "test", "run", "page", "x", "y"), stems);
	assertTrue(new ISParser().isStopword("thi"));
	assertFalse(new ISParser().isStopword("crawl"));
	// "a.html" resolves against the /dir/ folder and "/b/c.html" against the host root; new URL
	// throws for the unknown foo protocol, so setLink leaves that link out.
	assertEquals(List.of("http://127.0.0.1:8000/dir/a.html", "http://127.0.0.1:8000/b/c.html"),
		     List.of(doc.getUrls()).stream().map(URL::toString).toList());
    }

    @Test
    void crawlStoresThePagesWithinTheDepthWithTheirTermsAndFeatures() throws Exception
    {
	// index.html links to a.html, notes.txt and pic.png, and a.html links on to deep.html.
	HttpServer site = TestSupport.serve(
	    "/index.html", HTML, "<a href=\"a.html\">crawling</a> <a href=\"notes.txt\">the</a> <a href=\"pic.png\">pic</a>",
	    "/a.html", HTML, "<a href=\"deep.html\">deeper pages</a>",
	    "/notes.txt", "text/plain", "plain notes",
	    "/pic.png", "image/png", "not text",
	    "/deep.html", HTML, "too deep");
	ISDBCrawler db = TestSupport.freshDB();
	ISCrawler crawler = new ISCrawler();
	crawler.setCrawlingDepth(2);
	crawler.addLink(new URL(TestSupport.url(site, "/index.html")));

	TestSupport.crawl(crawler);
	site.stop(0);

	// Depth 2 keeps index.html and its direct links; deep.html, found only on a.html, is one level
	// too far, and the PNG never reaches documents, so docid follows crawl order 0, 1, 2.
	assertEquals(List.of("/index.html", "/a.html", "/notes.txt").stream().map(p -> TestSupport.url(site, p)).toList(),
		     TestSupport.column(db, "SELECT url FROM documents ORDER BY docid"));
	// Document 0 keeps "crawl" (from "crawling") and "pic" but not "the", so stopwords are dropped
	// before storing.
	assertEquals(List.of("crawl", "pic"), TestSupport.column(db, "SELECT stem FROM terms WHERE docid = 0"));
	// features holds exactly one row for each distinct document and stem in terms, so the finished
	// crawl has built them.
	assertEquals(TestSupport.column(db, "SELECT DISTINCT docid || stem FROM terms ORDER BY 1"),
		     TestSupport.column(db, "SELECT docid || stem FROM features ORDER BY 1"));
	assertEquals("(done)", ISCrawler.m.informationLabel.getText());
	// The image was visited even though it was not stored, while deep.html was never reached.
	assertTrue(crawler.isVisited(new URL(TestSupport.url(site, "/pic.png"))));
	assertFalse(crawler.isVisited(new URL(TestSupport.url(site, "/deep.html"))));
	assertEquals(0, crawler.getQueueSize());
	// The last stored page, notes.txt, is still the current document after the crawl ends.
	assertEquals(TestSupport.url(site, "/notes.txt"), crawler.getCurrentDocument().getLink());
	db.closeDB();
    }

    @Test
    void stopEndsTheCrawlAndStartGoesOnWithTheQueue() throws Exception
    {
	// fetching signals that the crawler is waiting on slow.html; stopped keeps that request open
	// until stop() has been called.
	CountDownLatch fetching = new CountDownLatch(1), stopped = new CountDownLatch(1);
	HttpServer site = TestSupport.serve(
	    "/index.html", HTML, "<a href=\"slow.html\">slow</a> <a href=\"b.html\">b</a>",
	    "/b.html", HTML, "later");
	site.createContext("/slow.html", exchange -> {
		fetching.countDown();
		try {stopped.await(10, TimeUnit.SECONDS);} catch (InterruptedException e) {}
		// Once released, slow.html answers 404 and so adds no document.
		exchange.sendResponseHeaders(404, -1);
	    });
	ISDBCrawler db = TestSupport.freshDB();
	ISCrawler crawler = new ISCrawler();
	crawler.reset();
	crawler.setCrawlingDepth(2);
	crawler.addLink(new URL(TestSupport.url(site, "/index.html")));

	ISCrawler.m.log.setText("");
	ISCrawler.m.setInformationLabelText("");
	crawler.start();
	assertTrue(fetching.await(30, TimeUnit.SECONDS));
	// Stop arrives while a fetch is still in flight; the crawl must still end with the database
	// closing line.
	crawler.stop();
	stopped.countDown();
	TestSupport.awaitLog("Closing connection to database...");
	assertTrue(ISCrawler.m.log.getText().contains("(stopped)"));
	assertEquals("", ISCrawler.m.informationLabel.getText());
	// b.html is still queued, so stopping keeps the queue instead of clearing it.
	assertEquals(1, crawler.getQueueSize());

	// A second start carries on with the queue left behind, which stores b.html and ends as
	// "(done)".
	TestSupport.crawl(crawler);
	site.stop(0);
	assertEquals("(done)", ISCrawler.m.informationLabel.getText());
	assertEquals(List.of(TestSupport.url(site, "/index.html"), TestSupport.url(site, "/b.html")),
		     TestSupport.column(db, "SELECT url FROM documents ORDER BY docid"));
	db.closeDB();
    }

    @Test
    void eachPageIsFetchedOnceAndAServerThatNeverAnswersTimesOut() throws Exception
    {
	AtomicInteger fetches = new AtomicInteger();
	CountDownLatch done = new CountDownLatch(1);
	HttpServer site = TestSupport.serve("/index.html", HTML, "<a href=\"b.html\">b</a> <a href=\"hang.html\">h</a>");
	site.createContext("/b.html", exchange -> {
		fetches.incrementAndGet();
		exchange.getResponseHeaders().set("Content-Type", HTML);
		// The response has no body, and each request to b.html is counted; exactly one is
		// expected.
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	    });
	site.createContext("/hang.html", exchange -> {
		// hang.html does not answer until done is counted down after the crawl, so only the 500 ms
		// timeout can end that fetch.
		try {done.await(60, TimeUnit.SECONDS);} catch (InterruptedException e) {}
	    });
	ISDBCrawler db = TestSupport.freshDB();
	ISCrawler crawler = new ISCrawler();
	crawler.reset();
	crawler.setCrawlingDepth(2);
	crawler.setTimeout(500);
	crawler.addLink(new URL(TestSupport.url(site, "/index.html")));

	TestSupport.crawl(crawler);
	done.countDown();
	site.stop(0);
	// Put back to 2000 ms, the window's default, before the next test.
	crawler.setTimeout(2000);
	assertEquals(List.of(TestSupport.url(site, "/index.html"), TestSupport.url(site, "/b.html")),
		     TestSupport.column(db, "SELECT url FROM documents ORDER BY docid"));
	assertEquals(1, fetches.get());
	db.closeDB();
    }

    @Test
    void afterResetANewCrawlFollowsLinksAgain() throws Exception
    {
	HttpServer first = TestSupport.serve("/index.html", HTML, "<a href=\"a.html\">a</a>", "/a.html", HTML, "a");
	HttpServer second = TestSupport.serve("/index.html", HTML, "<a href=\"b.html\">b</a>", "/b.html", HTML, "b");
	ISDBCrawler db = TestSupport.freshDB();
	ISCrawler crawler = new ISCrawler();
	crawler.setCrawlingDepth(2);
	crawler.addLink(new URL(TestSupport.url(first, "/index.html")));
	TestSupport.crawl(crawler);

	// After reset, the second crawl must follow links from the new start page; b.html being stored
	// shows it went past the start URL.
	crawler.reset();
	crawler.addLink(new URL(TestSupport.url(second, "/index.html")));
	TestSupport.crawl(crawler);
	first.stop(0);
	second.stop(0);

	assertTrue(TestSupport.column(db, "SELECT url FROM documents").contains(TestSupport.url(second, "/b.html")));
	db.closeDB();
    }
}
