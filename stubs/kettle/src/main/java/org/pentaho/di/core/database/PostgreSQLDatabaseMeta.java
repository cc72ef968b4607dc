/* Stand-in for the Kettle class org.pentaho.di.core.database.PostgreSQLDatabaseMeta: only the members this project relies on. */
package org.pentaho.di.core.database;

import org.pentaho.di.core.exception.KettleDatabaseException;

/**
 * PostgreSQL over its JDBC driver.
 */
public class PostgreSQLDatabaseMeta implements DatabaseInterface {
    @Override
    public String getURL(String hostname, String port, String databaseName) throws KettleDatabaseException {
        // Kettle builds the URL without this check; this stub throws.
        if (hostname == null || hostname.isEmpty() || databaseName == null || databaseName.isEmpty()) {
            throw new KettleDatabaseException("A PostgreSQL connection needs a host name and a database name");
        }
        String portPart = port == null || port.isEmpty() ? "" : ":" + port;
        return "jdbc:postgresql://" + hostname + portPart + "/" + databaseName;
    }

    @Override
    public String getTruncateTableStatement(String tableName) {
        return "TRUNCATE TABLE " + tableName;
    }
}
