/*
 * Stand-in for the Oracle JDBC driver and the Oracle database server, neither of which can be had
 * here. It registers itself, accepts "jdbc:oracle:thin:" URLs and hands each connection on to an
 * H2 file database in Oracle mode, named by the URL's SERVICE_NAME, under the working directory.
 * Host and port are not used.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:";
    private static final Pattern SERVICE_NAME = Pattern.compile("SERVICE_NAME\\s*=\\s*([\\w.]+)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher service = SERVICE_NAME.matcher(url);
        if (!service.find()) {
            throw new SQLException("No SERVICE_NAME in " + url);
        }
        return DriverManager.getConnection("jdbc:h2:./" + service.group(1) + ";MODE=Oracle", info);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * Always 1.0 in this stub, whereas the Oracle driver reports its own release.
     */
    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
