/* Stand-in for the Kettle interface org.pentaho.di.core.database.DatabaseInterface: only the members DatabaseMeta needs. */
package org.pentaho.di.core.database;

import org.pentaho.di.core.exception.KettleDatabaseException;

/**
 * What differs between database types: the JDBC URL and the SQL dialect.
 */
public interface DatabaseInterface {
    String getURL(String hostname, String port, String databaseName) throws KettleDatabaseException;

    /**
     * Statement emptying the table; the name comes quoted and qualified already.
     */
    String getTruncateTableStatement(String tableName);
}
