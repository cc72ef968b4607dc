/* Stand-in for the Kettle class org.pentaho.di.core.database.DatabaseMeta: only the members this project calls. */
package org.pentaho.di.core.database;

import java.util.List;
import java.util.regex.Pattern;

import org.pentaho.di.core.exception.KettleDatabaseException;

/**
 * A named database connection. Values are kept as entered; ${NAME} variables in them are for the
 * caller to substitute. Only the PostgreSQL type over native JDBC is known here.
 */
public class DatabaseMeta {
    private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[a-z_][a-z0-9_]*");

    private final String name;
    private final DatabaseInterface databaseInterface;
    private final String hostname;
    private final String databaseName;
    private final String port;
    private final String username;
    private final String password;

    /**
     * @param type   database type code, "POSTGRESQL"
     * @param access access type, "Native" (JDBC)
     */
    public DatabaseMeta(String name, String type, String access, String hostname, String databaseName, String port,
            String username, String password) {
        if (!"POSTGRESQL".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("Unknown database type " + type);
        }
        if (access != null && !"Native".equalsIgnoreCase(access)) {
            throw new IllegalArgumentException("Unknown access type " + access);
        }
        this.name = name;
        this.databaseInterface = new PostgreSQLDatabaseMeta();
        this.hostname = hostname;
        this.databaseName = databaseName;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * The connection of that name (ignoring case) in the list, or null.
     */
    public static DatabaseMeta findDatabase(List<DatabaseMeta> databases, String name) {
        if (databases == null || name == null) {
            return null;
        }
        for (DatabaseMeta databaseMeta : databases) {
            if (databaseMeta != null && name.equalsIgnoreCase(databaseMeta.getName())) {
                return databaseMeta;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public DatabaseInterface getDatabaseInterface() {
        return databaseInterface;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getURL() throws KettleDatabaseException {
        return getURL(null);
    }

    /**
     * JDBC URL of the connection. Without partitioning information every partition id gives the
     * connection's own URL.
     */
    public String getURL(String partitionId) throws KettleDatabaseException {
        return databaseInterface.getURL(hostname, port, databaseName);
    }

    /**
     * schema.table with each part quoted where it is not a plain lower-case identifier; an empty
     * schema gives the table alone.
     */
    public String getQuotedSchemaTableCombination(String schemaName, String tableName) {
        String table = quoteField(tableName);
        return schemaName == null || schemaName.isEmpty() ? table : quoteField(schemaName) + "." + table;
    }

    public String getTruncateTableStatement(String schemaName, String tableName) {
        return databaseInterface.getTruncateTableStatement(getQuotedSchemaTableCombination(schemaName, tableName));
    }

    /**
     * The name as is when it is a plain lower-case identifier, else in double quotes.
     */
    public String quoteField(String field) {
        // A lower-case reserved word such as user stays unquoted here, unlike Kettle, which quotes
        // reserved words.
        if (PLAIN_IDENTIFIER.matcher(field).matches()) {
            return field;
        }
        return "\"" + field.replace("\"", "\"\"") + "\"";
    }

    @Override
    public String toString() {
        return name == null ? super.toString() : name;
    }
}
