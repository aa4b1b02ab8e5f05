/*
 * Declares the database side: opening and closing a connection from login and address parts,
 * getting or replacing the JDBC Connection, storing a document under its URL, and creating or
 * dropping the schema and building features.
 */
package ISSearch;

import java.net.URL;
import java.sql.Connection;

public interface ISDBinterface
{
    public boolean openConnection(String user, String password, String hostname, int port, String service_name);
    public void closeConnection();
    public boolean isOpen();
    public Connection getConnection();
    public void setConnection(Connection con);
    public boolean store(URL url, ISDocumentInterface doc);
    public boolean createSchema();
    public void dropSchema();
    public boolean createFeatures();
}
