/*
 * Wraps one ISDB instance. openDB reads user, password, hostname, port and service name from the
 * isdb.properties classpath resource and opens the connection; store and closeDB pass straight
 * through. Callers open before storing and close afterwards.
 */
package ISSearch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/** Opens ISDB with the settings of isdb.properties and stores the crawler's documents. */
public class ISDBCrawler
{
    /**
     * Package-visible so MainGUI and the tests can call schema and connection methods on it
     * directly.
     */
    ISDB isdb = new ISDB();

    public boolean openDB()
    {
	Properties settings = new Properties();
	try (InputStream in = ISDBCrawler.class.getResourceAsStream("/isdb.properties"))
	    {
		settings.load(in);
	    }
	catch (IOException e)
	    {
		System.err.println("isdb.properties could not be read");
		return false;
	    }
	return isdb.openConnection(settings.getProperty("user"), settings.getProperty("password"),
				   settings.getProperty("hostname"),
				   Integer.parseInt(settings.getProperty("port")),
				   settings.getProperty("service_name"));
    }

    public boolean store(URL url, ISDocumentInterface doc)
    {
	return isdb.store(url, doc);
    }

    public void closeDB()
    {
	isdb.closeConnection();
    }
}
