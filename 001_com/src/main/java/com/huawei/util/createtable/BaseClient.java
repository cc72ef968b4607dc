package com.huawei.util.createtable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the source database connection and prepares the dictionary queries on it.
 */
public class BaseClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseClient.class);

    private Connection dbConn;

    public void setDbConn(Connection dbConn) {
        this.dbConn = dbConn;
    }

    public Connection getDbConn() {
        return dbConn;
    }

    /**
     * Prepares sql and binds schema and table to its placeholders, in that order, leaving out the
     * null ones. A query may use fewer placeholders than the values given: a user_ level query has
     * no owner filter, so the schema is then not bound. The caller closes the statement.
     *
     * @param sql    query with '?' placeholders
     * @param schema schema (owner) value, or null
     * @param table  table value, or null
     * @return the prepared statement
     * @throws SQLException when there is no connection or the query needs more values than given
     */
    public PreparedStatement getPrepStmt(String sql, String schema, String table) throws SQLException {
        // Fails early with a clear message rather than a NullPointerException.
        if (dbConn == null) {
            throw new SQLException("Source database connection is not set.");
        }
        List<String> values = new ArrayList<>();
        if (schema != null) {
            values.add(schema);
        }
        if (table != null) {
            values.add(table);
        }
        int placeholderCount = countPlaceholders(sql);
        // Fewer placeholders than values is allowed; more is an error before anything is prepared.
        if (placeholderCount > values.size()) {
            throw new SQLException("Query needs " + placeholderCount + " parameters but "
                    + values.size() + " were given.");
        }
        PreparedStatement ps = dbConn.prepareStatement(sql);
        try {
            // Values bind in order, so a single-placeholder query gets the schema whenever schema
            // is non-null. Such a query must be given schema null to receive the table.
            for (int i = 0; i < placeholderCount; i++) {
                ps.setString(i + 1, values.get(i));
            }
        } catch (SQLException e) {
            // The statement is closed before rethrowing; the caller never receives it, so it would
            // otherwise stay open.
            ps.close();
            throw e;
        }
        return ps;
    }

    /**
     * Counts the '?' placeholders that are outside quoted literals and quoted identifiers.
     */
    private static int countPlaceholders(String sql) {
        int count = 0;
        boolean inLiteral = false;
        boolean inIdentifier = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Single quotes inside a quoted identifier, and double quotes inside a literal, do not
            // switch state.
            if (c == '\'' && !inIdentifier) {
                // A doubled quote inside a literal toggles twice and so stays inside it.
                inLiteral = !inLiteral;
            } else if (c == '"' && !inLiteral) {
                inIdentifier = !inIdentifier;
            } else if (c == '?' && !inLiteral && !inIdentifier) {
                count++;
            }
        }
        return count;
    }

    /**
     * Closes the connection; a failure is only logged, so callers can use it in finally blocks.
     */
    public void close() {
        if (dbConn == null) {
            return;
        }
        try {
            dbConn.close();
        } catch (SQLException e) {
            LOGGER.error("Close source database connection failed: {}", e.getMessage());
        } finally {
            // Cleared even when close fails, so a second close does nothing.
            dbConn = null;
        }
    }
}
