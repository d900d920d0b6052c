// Stand-in for solidDB's JDBC driver (solid.jdbc.SolidDriver), which can't be had here: it takes
// jdbc:solid://host:port/user/password and hands the connection on to an H2 TCP server at host:port,
// which stands in for that Traffica solidDB node (its database ./traffica under the server's -baseDir, loaded from stubs/traffica.sql).
package solid.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SolidDriver implements Driver {

    private static final String PREFIX = "jdbc:solid://";

    static {
        try {
            DriverManager.registerDriver(new SolidDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        // host:port/user/password
        String[] parts = url.substring(PREFIX.length()).split("/");
        if (parts.length != 3)
            throw new SQLException("solid URL must be " + PREFIX + "host:port/user/password: " + url);
        return new org.h2.Driver().connect("jdbc:h2:tcp://" + parts[0] + "/./traffica", credentials(parts[1], parts[2]));
    }

    private static Properties credentials(String user, String password) {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        return properties;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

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
