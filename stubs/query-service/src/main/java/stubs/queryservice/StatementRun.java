/* Stand-in for the REST query service (no such service can be had here): one statement of a session, run on
   PostgreSQL through JDBC, with all its results kept for paging. */
package stubs.queryservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.postgresql.core.Field;
import org.postgresql.jdbc.PgResultSetMetaData;

/**
 * A statement and, once it ran, its status and results. Without bindings the text runs as is (several
 * statements give several results); with bindings it is prepared and runs once for each set of values,
 * the values sent untyped so PostgreSQL infers their types.
 */
final class StatementRun {
    /** Status values as the client's StatementStatus numbers them. */
    static final int FAILED = -1;

    static final int FINISHED = 0;

    static final int RUNNING = 1;

    private static final long CANCEL_WAIT_MILLIS = 10_000;

    private static final long CANCEL_RETRY_MILLIS = 100;

    final String id;

    final int limit;

    private final String sql;

    private final List<List<String>> bindings;

    private final List<Result> results = new ArrayList<>();

    private final CountDownLatch done = new CountDownLatch(1);

    private volatile int status = RUNNING;

    private volatile String errorCode;

    private volatile String errorMessage;

    private Statement running;

    private boolean canceled;

    StatementRun(String id, String sql, List<List<String>> bindings, int limit) {
        this.id = id;
        this.sql = sql;
        this.bindings = bindings;
        this.limit = limit;
    }

    int status() {
        return status;
    }

    String errorCode() {
        return errorCode;
    }

    String errorMessage() {
        return errorMessage;
    }

    /**
     * Only to be read once the status is no longer RUNNING.
     */
    List<Result> results() {
        return Collections.unmodifiableList(results);
    }

    void execute(Connection connection) {
        boolean prepared = bindings != null && !bindings.isEmpty();
        try (Statement statement = prepared ? connection.prepareStatement(sql) : connection.createStatement()) {
            synchronized (this) {
                if (canceled) {
                    throw new SQLException("statement canceled before it started", "57014");
                }
                running = statement;
            }
            if (prepared) {
                PreparedStatement preparedStatement = (PreparedStatement) statement;
                for (List<String> values : bindings) {
                    for (int i = 0; i < values.size(); i++) {
                        preparedStatement.setObject(i + 1, values.get(i), Types.OTHER);
                    }
                    collect(preparedStatement, preparedStatement.execute());
                }
            } else {
                collect(statement, statement.execute(sql));
            }
            status = FINISHED;
        } catch (SQLException e) {
            errorCode = e.getSQLState();
            errorMessage = e.getMessage();
            status = FAILED;
        } finally {
            synchronized (this) {
                running = null;
            }
            done.countDown();
        }
    }

    /**
     * Asks PostgreSQL to cancel the statement, again and again until it ends (up to ten seconds): a cancel
     * that reaches PostgreSQL before the statement has started is lost.
     */
    void cancel() throws InterruptedException {
        synchronized (this) {
            canceled = true;
        }
        long deadline = System.currentTimeMillis() + CANCEL_WAIT_MILLIS;
        do {
            Statement target;
            synchronized (this) {
                target = running;
            }
            if (target != null) {
                try {
                    target.cancel();
                } catch (SQLException e) {
                    // it ended meanwhile or the cancel could not be sent; the loop looks again
                }
            }
        } while (!done.await(CANCEL_RETRY_MILLIS, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline);
    }

    private void collect(Statement statement, boolean isResultSet) throws SQLException {
        boolean hasResultSet = isResultSet;
        while (true) {
            if (hasResultSet) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    results.add(Result.read(resultSet));
                }
            } else {
                int count = statement.getUpdateCount();
                if (count == -1) {
                    return;
                }
                results.add(new Result(null, Collections.<List<String>>emptyList(), count));
            }
            hasResultSet = statement.getMoreResults();
        }
    }

    /**
     * One result: its columns and rows as PostgreSQL's text, or for a command no columns and the count of
     * rows it touched.
     */
    static final class Result {
        final List<Map<String, Object>> columns;

        final List<List<String>> rows;

        final long count;

        private Result(List<Map<String, Object>> columns, List<List<String>> rows, long count) {
            this.columns = columns;
            this.rows = rows;
            this.count = count;
        }

        static Result read(ResultSet resultSet) throws SQLException {
            ResultSetMetaData meta = resultSet.getMetaData();
            int width = meta.getColumnCount();
            List<List<String>> rows = new ArrayList<>();
            while (resultSet.next()) {
                List<String> row = new ArrayList<>(width);
                for (int i = 1; i <= width; i++) {
                    row.add(resultSet.getString(i));
                }
                rows.add(row);
            }
            return new Result(columns(meta), rows, rows.size());
        }

        /**
         * The page's rows; pages are numbered from 1 and hold {@code limit} rows.
         */
        List<List<String>> page(int pageNo, int limit) {
            long from = (long) (pageNo - 1) * limit;
            if (from >= rows.size()) {
                return Collections.emptyList();
            }
            return rows.subList((int) from, (int) Math.min(from + limit, rows.size()));
        }

        int pageCount(int limit) {
            return Math.max(1, (rows.size() + limit - 1) / limit);
        }

        /**
         * The columns as PostgreSQL described them (name, table and column number, format, type, size and
         * type modifier). The driver keeps that description in a protected field, read here.
         */
        private static List<Map<String, Object>> columns(ResultSetMetaData meta) throws SQLException {
            Field[] fields;
            try {
                java.lang.reflect.Field description = PgResultSetMetaData.class.getDeclaredField("fields");
                description.setAccessible(true);
                fields = (Field[]) description.get(meta.unwrap(PgResultSetMetaData.class));
            } catch (ReflectiveOperationException e) {
                throw new SQLException("cannot read the row description", e);
            }
            List<Map<String, Object>> columns = new ArrayList<>(fields.length);
            for (int i = 0; i < fields.length; i++) {
                Map<String, Object> column = new LinkedHashMap<>();
                column.put("name", meta.getColumnLabel(i + 1));
                column.put("table_id", Integer.toUnsignedLong(fields[i].getTableOid()));
                column.put("column_id", fields[i].getPositionInTable());
                column.put("format", fields[i].getFormat());
                column.put("type", fields[i].getOID());
                column.put("size", fields[i].getLength());
                column.put("typemod", fields[i].getMod());
                columns.add(column);
            }
            return columns;
        }
    }
}
