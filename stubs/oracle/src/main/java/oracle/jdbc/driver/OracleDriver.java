/*
 * Stand-in for the Oracle JDBC driver class oracle.jdbc.driver.OracleDriver: only what a client of an Oracle
 * database does through java.sql. It accepts jdbc:oracle:thin URLs (@host:port/service, @//host:port/service,
 * @host:port:sid) and serves each service name from an H2 file database in H2's Oracle mode, kept under the
 * directory named by the system property oracle.standin.dir, else the environment variable ORACLE_STANDIN_DIR,
 * else <java.io.tmpdir>/oracle-standin. Host and port are not used. Several processes may use one database at a
 * time (H2's automatic mixed mode), so tables made by one process are seen by the next.
 *
 * As in Oracle, a user owns the schema of its name (user names are upper-cased) and works in it; the data
 * dictionary views (ALL_, DBA_, USER_) are found from every schema (see Dictionary). A user that does not exist yet
 * is created with the given password at its first logon, so a test or a run sets up its source user just by
 * connecting; a wrong password for an existing user is refused with ORA-01017.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
    /**
     * System property naming the directory of the databases.
     */
    public static final String DIR_PROPERTY = "oracle.standin.dir";

    /**
     * Environment variable naming the directory of the databases, used when the property is not set.
     */
    public static final String DIR_ENV = "ORACLE_STANDIN_DIR";

    private static final String URL_PREFIX = "jdbc:oracle:thin:";

    // @host:port/service, @//host:port/service or @host:port:sid
    private static final Pattern URL_PATTERN =
            Pattern.compile("jdbc:oracle:thin:@(?://)?([^:/]+)(?::(\\d+))?[/:]([A-Za-z][A-Za-z0-9_$#.]*)");

    private static final Pattern USER_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");

    // H2's own administrator of each database; source users are made by it
    private static final String ADMIN_USER = "SYSTEM";

    private static final String ADMIN_PASSWORD = "manager";

    private static final org.h2.Driver H2 = new org.h2.Driver();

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
        Matcher matcher = URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            throw new SQLException("ORA-12514: listener does not currently know of service requested in " + url,
                    "66000", 12514);
        }
        String service = matcher.group(3).toLowerCase(Locale.ROOT).replace('.', '_');
        String user = info == null ? null : info.getProperty("user");
        String password = info == null || info.getProperty("password") == null ? "" : info.getProperty("password");
        if (user == null || !USER_PATTERN.matcher(user).matches()) {
            throw logonDenied();
        }
        user = user.toUpperCase(Locale.ROOT);
        String h2Url = "jdbc:h2:file:" + new File(databaseDir(), service).getAbsolutePath()
                + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;AUTO_SERVER=TRUE";
        prepareUser(h2Url, user, password);
        Properties h2Info = new Properties();
        h2Info.setProperty("user", user);
        h2Info.setProperty("password", password);
        Connection connection;
        try {
            connection = H2.connect(h2Url, h2Info);
        } catch (SQLException e) {
            if ("28000".equals(e.getSQLState())) {
                throw logonDenied();
            }
            throw e;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("SET SCHEMA " + quote(user));
            statement.execute("SET SCHEMA_SEARCH_PATH " + quote(user) + ", " + Dictionary.SCHEMA);
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        return StatementRewriter.wrap(connection);
    }

    /**
     * As the administrator: makes the dictionary if needed, and the user with its schema when it does not exist.
     */
    private static void prepareUser(String h2Url, String user, String password) throws SQLException {
        Properties adminInfo = new Properties();
        adminInfo.setProperty("user", ADMIN_USER);
        adminInfo.setProperty("password", ADMIN_PASSWORD);
        try (Connection admin = H2.connect(h2Url, adminInfo)) {
            Dictionary.ensure(admin);
            try (PreparedStatement ps = admin.prepareStatement(
                    "CREATE USER IF NOT EXISTS " + quote(user) + " PASSWORD ? ADMIN")) {
                ps.setString(1, password);
                ps.execute();
            }
            try (Statement statement = admin.createStatement()) {
                statement.execute("CREATE SCHEMA IF NOT EXISTS " + quote(user) + " AUTHORIZATION " + quote(user));
            }
        }
    }

    private static File databaseDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv(DIR_ENV);
        }
        if (dir == null || dir.isEmpty()) {
            dir = new File(System.getProperty("java.io.tmpdir"), "oracle-standin").getPath();
        }
        return new File(dir);
    }

    private static SQLException logonDenied() {
        return new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Always empty here; the real driver describes its connection properties.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Fixed at 19 whatever H2 version runs underneath, whereas the real driver reports its own
        // release.
        return 19;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // Always false in this stub; the real Oracle driver answers true.
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
