package ISSearch;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.Timer;

import com.sun.net.httpserver.HttpServer;

/** Test helpers: a site on 127.0.0.1, a fresh test database, and a closer for ISDB's modal dialogs. */
class TestSupport
{
    static
    {
	// Runs on the event thread every 100 ms; a modal dialog left open would block the test.
	new Timer(100, e -> {
		for (Window w : Window.getWindows())
		    {
			if (w instanceof JDialog && w.isShowing()) {w.dispose();}
		    }
	}).start();
    }

    /** Serves pages given as triples of path, content type and body. */
    static HttpServer serve(String... pages) throws IOException
    {
	// Port 0 lets the system pick a free port; url reads it back.
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	// Steps over triples; a count not divisible by three throws.
	for (int i = 0; i < pages.length; i += 3)
	    {
		String type = pages[i + 1];
		byte[] body = pages[i + 2].getBytes(StandardCharsets.UTF_8);
		server.createContext(pages[i], exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// Length in bytes, not characters, of the UTF-8 body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		    });
	    }
	server.start();
	return server;
    }

    static String url(HttpServer server, String path)
    {
	return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The test database, emptied and with a new schema, left open for the test's queries. */
    static ISDBCrawler freshDB() throws SQLException
    {
	ISDBCrawler db = new ISDBCrawler();
	assertTrue(db.openDB());
	// Every test drops and rebuilds, so none may rely on another's rows.
	db.isdb.getConnection().createStatement().execute("DROP ALL OBJECTS");
	assertTrue(db.isdb.createSchema());
	return db;
    }

    static List<String> column(ISDBCrawler db, String sql) throws SQLException
    {
	List<String> values = new ArrayList<String>();
	ResultSet rs = db.isdb.getConnection().createStatement().executeQuery(sql);
	while (rs.next()) {values.add(rs.getString(1));}
	rs.close();
	return values;
    }

    static void awaitLog(String text) throws InterruptedException
    {
	// 300 tries of 100 ms: 30 seconds before the test fails.
	for (int i = 0; i < 300; i++)
	    {
		if (ISCrawler.m.log.getText().contains(text)) {return;}
		Thread.sleep(100);
	    }
	fail("log never showed " + text + ":\n" + ISCrawler.m.log.getText());
    }

    /** Runs a crawl from the queue as Start does and waits for its end. */
    static void crawl(ISCrawler crawler) throws InterruptedException
    {
	// Cleared first so awaitLog can't match the closing line of an earlier crawl.
	ISCrawler.m.log.setText("");
	ISCrawler.m.setInformationLabelText("");
	crawler.start();
	awaitLog("Closing connection to database...");
    }
}
