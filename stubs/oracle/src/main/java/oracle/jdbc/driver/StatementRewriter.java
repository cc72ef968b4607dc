/*
 * Stand-in for the part of an Oracle server that H2 lacks: partitioned tables. Connections of the stand-in driver
 * pass their SQL through here. CREATE TABLE ... PARTITION BY <method> (keys) [SUBPARTITION BY <method> (keys)] ...
 * runs without its partition clause (H2 keeps one undivided table), and its key columns are recorded in
 * SYS.STANDIN_PART_KEYS for the PART_KEY_COLUMNS and SUBPART_KEY_COLUMNS views. Every other statement is run as
 * it is.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StatementRewriter {
    private static final String IDENTIFIER = "(?:\"[^\"]+\"|[A-Za-z][A-Za-z0-9_$#]*)";

    /**
     * The pattern is anchored at the start of the text, so a CREATE TABLE with a comment or other
     * text before it is not matched: it is passed on unchanged, partition clause included, and its
     * keys are not recorded, although Oracle would take such a statement as a partitioned CREATE
     * TABLE.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile("^\\s*CREATE\\s+(?:GLOBAL\\s+TEMPORARY\\s+)?TABLE\\s+"
            + "(?:IF\\s+NOT\\s+EXISTS\\s+)?(" + IDENTIFIER + ")(?:\\s*\\.\\s*(" + IDENTIFIER + "))?",
            Pattern.CASE_INSENSITIVE);

    private StatementRewriter() {
    }

    /**
     * The CREATE TABLE statement that was run: owner (null for the current schema), table, and its keys.
     */
    private static final class CreateTable {
        private String owner;

        private String table;

        private String sql;

        private final List<String> keys = new ArrayList<>();

        private final List<String> subKeys = new ArrayList<>();
    }

    static Connection wrap(Connection connection) {
        return (Connection) Proxy.newProxyInstance(StatementRewriter.class.getClassLoader(),
                new Class<?>[] {Connection.class}, new ConnectionHandler(connection));
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection connection;

        private ConnectionHandler(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            CreateTable createTable = null;
            if (("prepareStatement".equals(name) || "prepareCall".equals(name)) && args[0] instanceof String) {
                createTable = parse((String) args[0]);
                if (createTable != null) {
                    args[0] = createTable.sql;
                }
            }
            Object result = StatementRewriter.invoke(connection, method, args);
            if (result instanceof Statement) {
                Class<?> type = result instanceof CallableStatement ? CallableStatement.class
                        : result instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
                return Proxy.newProxyInstance(StatementRewriter.class.getClassLoader(), new Class<?>[] {type},
                        new StatementHandler((Statement) result, (Connection) proxy, createTable));
            }
            return result;
        }
    }

    private static final class StatementHandler implements InvocationHandler {
        private final Statement statement;

        private final Connection connection;

        // the CREATE TABLE of a prepared statement
        private final CreateTable prepared;

        private StatementHandler(Statement statement, Connection connection, CreateTable prepared) {
            this.statement = statement;
            this.connection = connection;
            this.prepared = prepared;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("getConnection".equals(name)) {
                return connection;
            }
            boolean isExecute = "execute".equals(name) || "executeUpdate".equals(name)
                    || "executeLargeUpdate".equals(name);
            CreateTable createTable = null;
            // A CREATE TABLE given to addBatch loses its partition clause here, but its keys are
            // never recorded, because only the execute methods reach record; the dictionary views
            // then list the table as not partitioned, unlike Oracle.
            if ((isExecute || "addBatch".equals(name)) && args != null && args[0] instanceof String) {
                createTable = parse((String) args[0]);
                if (createTable != null) {
                    args[0] = createTable.sql;
                }
            } else if (isExecute && (args == null || args.length == 0)) {
                createTable = prepared;
            }
            Object result = StatementRewriter.invoke(statement, method, args);
            if (createTable != null && isExecute) {
                record(statement.getConnection(), createTable);
            }
            return result;
        }
    }

    /**
     * Returns null for a statement that is not a CREATE TABLE.
     */
    private static CreateTable parse(String sql) {
        Matcher matcher = CREATE_TABLE.matcher(sql);
        if (!matcher.find()) {
            return null;
        }
        CreateTable createTable = new CreateTable();
        if (matcher.group(2) == null) {
            createTable.table = normalize(matcher.group(1));
        } else {
            createTable.owner = normalize(matcher.group(1));
            createTable.table = normalize(matcher.group(2));
        }
        createTable.sql = sql;
        int start = findKeyword(sql, matcher.end(), "PARTITION");
        if (start < 0) {
            return createTable;
        }
        int keysEnd = readKeys(sql, start, createTable.keys);
        int subStart = findKeyword(sql, keysEnd, "SUBPARTITION");
        if (subStart >= 0) {
            readKeys(sql, subStart, createTable.subKeys);
        }
        // Everything from PARTITION onward is cut off, so any clause that Oracle accepts after the
        // partitioning, such as ENABLE ROW MOVEMENT, is not run here either.
        createTable.sql = sql.substring(0, start);
        return createTable;
    }

    /**
     * Position of "<keyword> BY" outside quotes and parentheses, or -1.
     */
    private static int findKeyword(String sql, int from, String keyword) {
        Pattern pattern = Pattern.compile("(?i)" + keyword + "\\s+BY\\b");
        int depth = 0;
        char quote = 0;
        for (int i = from; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1))
                    && sql.charAt(i - 1) != '_')) {
                Matcher matcher = pattern.matcher(sql).region(i, sql.length());
                if (matcher.lookingAt()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads "<keyword> BY <method> (a, b)" at start into keys; returns the position after the ')'.
     */
    private static int readKeys(String sql, int start, List<String> keys) {
        int open = sql.indexOf('(', start);
        int close = open < 0 ? -1 : sql.indexOf(')', open);
        if (close < 0) {
            return sql.length();
        }
        for (String key : sql.substring(open + 1, close).split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(normalize(key.trim()));
            }
        }
        return close + 1;
    }

    private static String normalize(String identifier) {
        if (identifier.startsWith("\"") && identifier.endsWith("\"") && identifier.length() > 1) {
            return identifier.substring(1, identifier.length() - 1);
        }
        return identifier.toUpperCase(Locale.ROOT);
    }

    private static void record(Connection connection, CreateTable createTable) throws SQLException {
        String owner = createTable.owner == null ? connection.getSchema() : createTable.owner;
        try (PreparedStatement delete = connection.prepareStatement(
                "DELETE FROM " + Dictionary.PART_KEYS + " WHERE OWNER = ? AND NAME = ?")) {
            delete.setString(1, owner);
            delete.setString(2, createTable.table);
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + Dictionary.PART_KEYS
                + " (OWNER, NAME, SUB, COLUMN_NAME, COLUMN_POSITION) VALUES (?, ?, ?, ?, ?)")) {
            addKeys(insert, owner, createTable.table, false, createTable.keys);
            addKeys(insert, owner, createTable.table, true, createTable.subKeys);
        }
    }

    private static void addKeys(PreparedStatement insert, String owner, String table, boolean sub, List<String> keys)
            throws SQLException {
        for (int i = 0; i < keys.size(); i++) {
            insert.setString(1, owner);
            insert.setString(2, table);
            insert.setBoolean(3, sub);
            insert.setString(4, keys.get(i));
            insert.setInt(5, i + 1);
            insert.executeUpdate();
        }
    }
}
