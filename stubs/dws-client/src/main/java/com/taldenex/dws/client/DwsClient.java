/* Stand-in for the DWS table client's class DwsClient: only the members this project calls, over plain JDBC. */
package com.taldenex.dws.client;

import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.DwsClientRecordException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.model.WriteMode;
import com.taldenex.dws.client.op.Operate;

import java.io.Closeable;
import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Writes rows into database tables in batches over one JDBC connection, opened on first use.
 * Committed records are buffered and written when the buffer reaches the batch size, before sql()
 * runs, and at close.
 */
public class DwsClient implements Closeable {
    private static final String TABLE_SCHEMA_SQL = "SELECT n.nspname, c.relname, a.attname, t.typname,"
            + " array_position(i.indkey::int2[], a.attnum) AS key_position"
            + " FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace"
            + " JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped"
            + " JOIN pg_type t ON t.oid = a.atttypid"
            + " LEFT JOIN pg_index i ON i.indrelid = c.oid AND i.indisprimary"
            + " WHERE c.oid = to_regclass(?) ORDER BY a.attnum";

    private final DwsConfig config;
    private final Map<TableName, TableSchema> tableSchemas = new HashMap<>();
    private final List<Record> buffer = new ArrayList<>();
    private Connection connection;
    private boolean closed;

    public DwsClient(DwsConfig config) {
        this.config = config;
    }

    /**
     * Columns and primary key of the table, read once and then kept.
     */
    public synchronized TableSchema getTableSchema(TableName tableName) throws DwsClientException {
        TableSchema tableSchema = tableSchemas.get(tableName);
        if (tableSchema == null) {
            tableSchema = readTableSchema(tableName);
            tableSchemas.put(tableName, tableSchema);
        }
        return tableSchema;
    }

    /**
     * Starts one row for the table ("table" or "schema.table"), written in the configured mode.
     */
    public Operate write(String tableName) throws DwsClientException {
        checkOpen();
        return new Operate(this, getTableSchema(TableName.valueOf(tableName)), config.getWriteMode());
    }

    /**
     * Buffers a record made by Operate.commit, and flushes when the buffer is full.
     */
    public synchronized void commit(Record record) throws DwsClientException {
        checkOpen();
        buffer.add(record);
        if (buffer.size() >= config.getAutoFlushBatchSize()) {
            flush();
        }
    }

    /**
     * Runs the function on the client's connection (auto-commit on), after writing what is buffered.
     */
    public synchronized <T> T sql(SqlFunction<T> function) throws DwsClientException {
        checkOpen();
        flush();
        try {
            return function.apply(getConnection());
        } catch (SQLException exception) {
            throw failed(exception);
        }
    }

    /**
     * Writes what is buffered and closes the connection; a second call does nothing.
     */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            flush();
        } catch (DwsClientException exception) {
            throw new IOException(exception.getMessage(), exception);
        } finally {
            closed = true;
            closeConnection();
        }
    }

    /**
     * Work done on the client's connection.
     */
    public interface SqlFunction<T> {
        T apply(Connection connection) throws SQLException;
    }

    private void checkOpen() throws DwsClientException {
        if (closed) {
            throw new DwsClientException(ExceptionCode.INVALID_ARGUMENT, "client is closed");
        }
    }

    private Connection getConnection() throws DwsClientException {
        try {
            if (connection == null || connection.isClosed()) {
                Properties properties = new Properties();
                if (config.getUsername() != null) {
                    properties.setProperty("user", config.getUsername());
                }
                if (config.getPassword() != null) {
                    properties.setProperty("password", config.getPassword());
                }
                // Text values are sent untyped, so the server reads them as the column's type
                // (money, inet and the like).
                properties.setProperty("stringtype", "unspecified");
                connection = DriverManager.getConnection(config.getUrl(), properties);
            }
            return connection;
        } catch (SQLException exception) {
            throw new DwsClientException(ExceptionCode.CONNECTION_ERROR, exception.getMessage(), exception);
        }
    }

    private void closeConnection() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the connection is dropped either way
            }
            connection = null;
        }
    }

    /**
     * Wraps a database error; a broken connection is dropped so the next call opens a new one.
     */
    private DwsClientException failed(SQLException exception) {
        SQLException cause = exception;
        if (exception instanceof BatchUpdateException && exception.getNextException() != null) {
            cause = exception.getNextException();
        }
        DwsClientException clientException = DwsClientException.of(cause);
        if (clientException.getCode() == ExceptionCode.CONNECTION_ERROR) {
            closeConnection();
        }
        return clientException;
    }

    private TableSchema readTableSchema(TableName tableName) throws DwsClientException {
        try (PreparedStatement statement = getConnection().prepareStatement(TABLE_SCHEMA_SQL)) {
            statement.setString(1, tableName.getFullName());
            String schemaName = null;
            String relationName = null;
            List<Column> columns = new ArrayList<>();
            Map<Integer, String> keys = new TreeMap<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    schemaName = resultSet.getString(1);
                    relationName = resultSet.getString(2);
                    columns.add(new Column(resultSet.getString(3), resultSet.getString(4)));
                    int keyPosition = resultSet.getInt(5);
                    if (!resultSet.wasNull()) {
                        keys.put(keyPosition, resultSet.getString(3));
                    }
                }
            }
            if (columns.isEmpty()) {
                throw new DwsClientException(ExceptionCode.INVALID_ARGUMENT, "table " + tableName + " not found");
            }
            return new TableSchema(schemaName, relationName, columns, new ArrayList<>(keys.values()));
        } catch (SQLException exception) {
            throw failed(exception);
        }
    }

    /**
     * Writes the buffer in one transaction. When that fails, each record is tried alone so that the
     * good ones are kept and the bad ones go to the error handler with their own errors.
     */
    private void flush() throws DwsClientException {
        if (buffer.isEmpty()) {
            return;
        }
        List<Record> records = new ArrayList<>(buffer);
        buffer.clear();
        List<Record> written = new ArrayList<>();
        List<Record> failedRecords = new ArrayList<>();
        List<DwsClientException> failures = new ArrayList<>();
        try {
            Connection conn = getConnection();
            try {
                writeInTransaction(conn, records);
                written.addAll(records);
            } catch (SQLException batchException) {
                DwsClientException batchFailure = failed(batchException);
                if (batchFailure.getCode() == ExceptionCode.CONNECTION_ERROR) {
                    throw batchFailure;
                }
                for (Record record : records) {
                    try {
                        writeInTransaction(conn, Collections.singletonList(record));
                        written.add(record);
                    } catch (SQLException recordException) {
                        DwsClientException recordFailure = failed(recordException);
                        if (recordFailure.getCode() == ExceptionCode.CONNECTION_ERROR) {
                            throw recordFailure;
                        }
                        failedRecords.add(record);
                        failures.add(recordFailure);
                    }
                }
            }
        } catch (DwsClientException exception) {
            reportSuccess(written);
            handleError(exception);
            return;
        }
        reportSuccess(written);
        if (!failedRecords.isEmpty()) {
            handleError(new DwsClientRecordException(failedRecords, failures));
        }
    }

    private void reportSuccess(List<Record> written) {
        if (!written.isEmpty() && config.getFlushSuccessHandler() != null) {
            config.getFlushSuccessHandler().accept(written);
        }
    }

    private void handleError(DwsClientException exception) throws DwsClientException {
        if (config.getErrorHandler() == null) {
            throw exception;
        }
        config.getErrorHandler().handle(exception, this);
    }

    /**
     * Runs consecutive records that share a statement as one JDBC batch, in record order, and
     * commits once at the end.
     */
    private void writeInTransaction(Connection conn, List<Record> records) throws SQLException {
        conn.setAutoCommit(false);
        try {
            int start = 0;
            while (start < records.size()) {
                Statement statement = Statement.of(records.get(start));
                int end = start + 1;
                while (end < records.size() && statement.sql.equals(Statement.of(records.get(end)).sql)) {
                    end++;
                }
                try (PreparedStatement prepared = conn.prepareStatement(statement.sql)) {
                    for (Record record : records.subList(start, end)) {
                        for (int i = 0; i < statement.parameterColumns.size(); i++) {
                            prepared.setObject(i + 1, record.getValues().get(statement.parameterColumns.get(i)));
                        }
                        prepared.addBatch();
                    }
                    prepared.executeBatch();
                }
                start = end;
            }
            conn.commit();
        } catch (SQLException exception) {
            try {
                conn.rollback();
            } catch (SQLException ignored) {
                // the first error is the one reported
            }
            throw exception;
        } finally {
            try {
                conn.setAutoCommit(true);
            } catch (SQLException ignored) {
                // a broken connection is noticed by the next call
            }
        }
    }

    /**
     * SQL text for one record, and the columns whose values fill its parameters in order.
     */
    private static final class Statement {
        private final String sql;
        private final List<String> parameterColumns;

        private Statement(String sql, List<String> parameterColumns) {
            this.sql = sql;
            this.parameterColumns = parameterColumns;
        }

        /**
         * INSERT, INSERT ... ON CONFLICT (primary key) DO UPDATE for AUTO on a table with a primary
         * key, or UPDATE ... WHERE primary key for UPDATE.
         */
        private static Statement of(Record record) {
            TableSchema tableSchema = record.getTableSchema();
            String table = quote(tableSchema.getSchemaName()) + "." + quote(tableSchema.getTableName());
            List<String> columns = new ArrayList<>(record.getValues().keySet());
            List<String> keys = tableSchema.getPrimaryKeys();
            List<String> others = new ArrayList<>(columns);
            others.removeAll(keys);
            StringBuilder sql = new StringBuilder();
            if (record.getWriteMode() == WriteMode.UPDATE) {
                List<String> parameters = new ArrayList<>(others);
                parameters.addAll(keys);
                sql.append("UPDATE ").append(table).append(" SET ").append(join(others, " = ?, ")).append(" = ?")
                        .append(" WHERE ").append(join(keys, " = ? AND ")).append(" = ?");
                return new Statement(sql.toString(), parameters);
            }
            sql.append("INSERT INTO ").append(table).append(" (").append(join(columns, ", ")).append(") VALUES (");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')');
            if (record.getWriteMode() == WriteMode.AUTO && !keys.isEmpty()) {
                sql.append(" ON CONFLICT (").append(join(keys, ", ")).append(')');
                if (others.isEmpty()) {
                    sql.append(" DO NOTHING");
                } else {
                    sql.append(" DO UPDATE SET ");
                    for (int i = 0; i < others.size(); i++) {
                        String column = quote(others.get(i));
                        sql.append(i == 0 ? "" : ", ").append(column).append(" = EXCLUDED.").append(column);
                    }
                }
            }
            return new Statement(sql.toString(), columns);
        }

        private static String join(List<String> identifiers, String separator) {
            StringBuilder joined = new StringBuilder();
            for (String identifier : identifiers) {
                if (joined.length() > 0) {
                    joined.append(separator);
                }
                joined.append(quote(identifier));
            }
            return joined.toString();
        }

        private static String quote(String identifier) {
            return "\"" + identifier.replace("\"", "\"\"") + "\"";
        }
    }
}
