/*
 * Runs SQL against a PostgreSQL-protocol database through connections from DruidDataSourceUtil,
 * which each constructor sets up after loading the PostgreSQL driver. Most methods borrow a
 * connection per call, run their statement or query, and hand everything back to
 * DruidDataSourceUtil.close in a finally block. The session variants instead use a connection the
 * caller obtained with getSessionConnection, close only their own Statement, and leave the caller
 * to end the session with closeSession. Query results become lists of string arrays or of
 * label-to-value maps, and copyStringReader bulk-loads text through the PostgreSQL COPY API on a
 * session connection.
 */
package com.huawei.dws;

import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.exception.DwsRunTimeException;
import com.huawei.gds.kafka.common.utils.FileUtil;
import com.huawei.util.createtable.CreateTableConfig;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DwsProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DwsProcessor.class);

    /**
     * Reassigned on every copyStringReader call, so it only refers to the manager built for the
     * most recent session connection passed in.
     */
    private CopyManager copy;

    /**
     * The driver is loaded before the connection source is initialised; the two constructors
     * differ only in the config type handed to DruidDataSourceUtil, which holds the connection
     * source rather than this instance.
     */
    public DwsProcessor(DwsConfiguration config) throws DwsOperatorException {
        loadClasses();
        DruidDataSourceUtil.initDataSource(config);
    }

    public DwsProcessor(CreateTableConfig config) throws DwsOperatorException {
        loadClasses();
        DruidDataSourceUtil.initDataSource(config);
    }

    /**
     * Loading org.postgresql.Driver runs its static registration with DriverManager; a missing
     * class becomes the unchecked DwsRunTimeException, so constructors need not declare
     * ClassNotFoundException.
     */
    public void loadClasses() {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            throw new DwsRunTimeException("Can not found database driver.", e);
        }
    }

    public Connection getConnection() throws SQLException {
        return DruidDataSourceUtil.getConnection();
    }

    /**
     * The caller owns the returned connection across executeSessionDMLs, executeDDL(String,
     * Connection) and copyStringReader calls, and must release it with closeSession.
     */
    public Connection getSessionConnection() throws SQLException {
        return DruidDataSourceUtil.getConnection();
    }

    public void closeSession(Connection sessionConnection) throws DwsOperatorException {
        close(null, null, sessionConnection);
    }

    public void close(Statement stmt, Connection connection) throws DwsOperatorException {
        close(null, stmt, connection);
    }

    /**
     * Every release path funnels here, passing null for the parts a caller did not open.
     */
    private void close(ResultSet rs, Statement stmt, Connection connection) throws DwsOperatorException {
        DruidDataSourceUtil.close(rs, stmt, connection);
    }

    /**
     * A null or empty array returns before any connection is borrowed; statements run in array
     * order on one Statement, and the first SQLException skips the rest while finally still
     * releases the connection.
     */
    public void executeDMLs(String... dmls) throws SQLException, DwsOperatorException {
        if (dmls == null || dmls.length == 0)
            return;
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = getConnection();
            stmt = connection.createStatement();
            for (String s : dmls) {
                LOGGER.debug("{} SQL is: {}", ModuleInfo.MODULE_SQL_EXEC.getValue(), s);
                stmt.execute(s);
            }
        } finally {
            close(stmt, connection);
        }
    }
    /**
     * Unlike the DDL methods, these statements are sent as given, without FileUtil encoding;
     * try-with-resources closes only the Statement, never the session.
     */
    public void executeSessionDMLs(Connection session, String... dmls) throws SQLException {
        if (dmls == null || dmls.length == 0)
            return;
        try (Statement stmt = session.createStatement()) {
            for (String s : dmls) {
                LOGGER.debug("{} SQL is: {}", ModuleInfo.MODULE_SQL_EXEC.getValue(), s);
                stmt.execute(s);
            }
        }
    }

    /**
     * Delegates with withSingleQuote false, so the text goes through encodeSafeSql.
     */
    public void executeDDL(String ddl) throws SQLException, DwsOperatorException {
        executeDDL(ddl, false);
    }

    /**
     * With withSingleQuote set, the DDL goes through encodeSafeSqlForSingleQuotes instead of
     * encodeSafeSql; callers set it when the text holds quoted literals such as COMMENT or DEFAULT
     * values.
     */
    public void executeDDL(String ddl, boolean withSingleQuote) throws SQLException, DwsOperatorException {
        Connection connection = null;
        Statement stmt = null;
        try {
            connection = DruidDataSourceUtil.getConnection();
            stmt = connection.createStatement();
            // The raw DDL is logged, while the encoded safeSql is what actually executes; the
            // connection hashCode ties log lines to a connection.
            LOGGER.debug("{} DDL is: \n{} , connection : {}", ModuleInfo.MODULE_SQL_EXEC.getValue(), ddl, connection.hashCode());
            String safeSql = withSingleQuote ? FileUtil.encodeSafeSqlForSingleQuotes(ddl) : FileUtil.encodeSafeSql(ddl);
            stmt.execute(safeSql);
        } finally {
            close(stmt, connection);
        }
    }

    /**
     * Always uses encodeSafeSql, with no single-quote option, and closes only the Statement so the
     * session stays usable.
     */
    public void executeDDL(String ddl,Connection sessionConnection) throws SQLException {
        Statement stmt = null;
        try {
            stmt = sessionConnection.createStatement();
            LOGGER.debug("{} DDL is: \n{} , connection : {}", ModuleInfo.MODULE_SQL_EXEC.getValue(), ddl, sessionConnection.hashCode());
            String safeSql = FileUtil.encodeSafeSql(ddl);
            stmt.execute(safeSql);
        } finally {
            if (Objects.nonNull(stmt)){
                stmt.close();
            }
        }
    }

    public void executeDDLByJDBC(DwsConfiguration conf, List<String> ddlList) throws SQLException {
        Connection connection = null;
        Statement stmt = null;
        try{
            String url = "jdbc:postgresql://" + conf.getHostPorts() + "/" + conf.getDatabaseName();
            connection = DriverManager.getConnection(url,conf.getUserName(),conf.getPassword());
            stmt = connection.createStatement();
            for (String ddl : ddlList) {
                LOGGER.debug("{} DDL is: \n{} ", ModuleInfo.MODULE_SQL_EXEC.getValue(), ddl);
                String safeSql = FileUtil.encodeSafeSql(ddl);
                stmt.execute(safeSql);
            }
        }finally {
            if (Objects.nonNull(stmt)){
                stmt.close();
            }
            if (Objects.nonNull(connection)){
                connection.close();
            }
        }
    }

    /**
     * Each vararg binds to the 1-based placeholder at its position, and a null array binds
     * nothing; every row comes back as a String array.
     */
    public List<String[]> queryAsStringArrList(String sql, Object... objects) throws SQLException, DwsOperatorException {
        LOGGER.debug("{} SQL is: \n{}", ModuleInfo.MODULE_SQL_EXEC.getValue(), sql);
        try (Connection connection = DruidDataSourceUtil.getConnection(); PreparedStatement pstmt = connection.prepareStatement(sql);) {
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    pstmt.setObject(i + 1, objects[i]);
                }
            }
            ResultSet rs = null;
            try {
                rs = pstmt.executeQuery();
                return resAsStringArrList(rs);
            } finally {
                close(rs, pstmt, connection);
            }
        }
    }

    public List<Map<String, Object>> queryAsMapList(String sql, Object... objects) throws SQLException, DwsOperatorException {
        LOGGER.debug("{} SQL is: \n{}", ModuleInfo.MODULE_SQL_EXEC.getValue(), sql);
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            connection = DruidDataSourceUtil.getConnection();
            pstmt = connection.prepareStatement(sql);
            if (objects != null) {
                for (int i = 0; i < objects.length; i++) {
                    pstmt.setObject(i + 1, objects[i]);
                }
            }
            rs = pstmt.executeQuery();
            return resAsMapList(rs);
        } finally {
            close(rs, pstmt, connection);
        }
    }

    /**
     * Placeholders 1 and 2 take schema and table, and the comma-split indexs fill from 3 upward,
     * e.g. "a,b" binds 3="a" and 4="b", so the SQL needs two plus that many placeholders; parts
     * are not trimmed.
     */
    public List<Map<String, Object>> queryAsMapArray(String sql, String tableSchema, String tableName, String indexs) throws SQLException, DwsOperatorException {
        LOGGER.debug("SQL is: \n{}", sql);
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            pstmt = connection.prepareStatement(sql);
            pstmt.setObject(1, tableSchema);
            pstmt.setObject(2, tableName);
            String[] index = indexs.split(",");
            for (int i = 0; i < index.length; i++) {
                pstmt.setObject(i + 3, index[i]);
            }
            rs = pstmt.executeQuery();
            return resAsMapList(rs);
        } finally {
            close(rs, pstmt, connection);
        }
    }

    /**
     * Joins the first column of each row with commas, e.g. rows "x" and "y" give "x,y", and no
     * rows give an empty string.
     */
    public String queryTableStatus(String sql, String tableSchema, String tableName) throws SQLException, DwsOperatorException {
        LOGGER.debug("SQL is: \n{}", sql);
        Connection connection = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            pstmt = connection.prepareStatement(sql);
            pstmt.setObject(1, tableSchema);
            pstmt.setObject(2, tableName);
            rs = pstmt.executeQuery();
            StringBuilder result = new StringBuilder();
            while (rs.next()){
                //说明查询结果不为空（有数据）
                result.append(rs.getObject(1).toString());
                result.append(",");
            }
            //去掉末尾多余的逗号
            if (result.length() > 0) {
                // Removes the comma appended after the last row.
                result.deleteCharAt(result.lastIndexOf(","));
            }
            return result.toString();
        } finally {
            close(rs, pstmt, connection);
        }
    }

    private List<String[]> resAsStringArrList(ResultSet rs) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        while (rs.next()) {
            rows.add(handleRowAsArray(rs));
        }
        return rows;
    }

    /**
     * Column i of the row lands at array index i-1; SQL NULL stays Java null instead of the text
     * "null".
     */
    private String[] handleRowAsArray(ResultSet rs) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        String[] arr = new String[cols];
        for (int i = 1; i <= cols; i++) {
            Object res = rs.getObject(i);
            arr[i - 1] = res == null ? null : res.toString();
        }
        return arr;
    }

    private List<Map<String, Object>> resAsMapList(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            rows.add(handleRow(rs));
        }
        return rows;
    }

    /**
     * Keys are column labels such as aliases, falling back to the column name when a label is
     * empty; with duplicate keys the later column wins, and the HashMap keeps no column order.
     */
    private Map<String, Object> handleRow(ResultSet rs) throws SQLException {
        Map<String, Object> result = new HashMap<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        for (int i = 1; i <= cols; i++) {
            String columnName = rsmd.getColumnLabel(i);
            if (null == columnName || 0 == columnName.length()) {
                columnName = rsmd.getColumnName(i);
            }
            result.put(columnName, rs.getObject(i));
        }
        return result;
    }

    /**
     * getMetaData().getConnection() reaches the driver connection underneath, which CopyManager
     * needs as a BaseConnection; the cast fails for a non-PostgreSQL connection, and copyIn
     * returns the row count loaded from the values text.
     */
    public long copyStringReader(String values, String sql, Connection sessionConnection) throws SQLException, IOException {
        copy = new CopyManager((BaseConnection) sessionConnection.getMetaData().getConnection());
        return copy.copyIn(sql, new StringReader(values));
    }

    /**
     * Any failure while closing is logged at warn level rather than thrown.
     */
    private void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                LOGGER.warn("Failed to close " + closeable, e);
            }
        }
    }

}
