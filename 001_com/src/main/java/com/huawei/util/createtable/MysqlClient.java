package com.huawei.util.createtable;

import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.gds.kafka.common.utils.CommonUtil;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MySQL source client. In MySQL a schema is a database, so the configured source database is the
 * one schema it offers when no schema is given.
 */
public class MysqlClient extends SourceDBClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(MysqlClient.class);

    private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

    private static final String MYSQL_URL_HEADER = "jdbc:mysql://";

    // A backquoted name (with doubled backquotes inside) or a plain unquoted name
    private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("`(?:[^`]|``)+`|[0-9A-Za-z_$]+");

    private final String database;

    public MysqlClient(CreateTableConfig conf)
            throws DwsOperatorException, ClassNotFoundException {
        this.database = conf.getSrcDatabase();
        try {
            String url = MYSQL_URL_HEADER + conf.getSrcDBUrl() + "/" + conf.getSrcDatabase();
            Class.forName(MYSQL_DRIVER);
            setDbConn(DriverManager.getConnection(url, conf.getSrcUserName(), conf.getSrcPassword()));
            setQuerySqlBuilder(new MysqlSqlBuilder());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error occurred when create mysql connection", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error occurred when create mysql connection", e);
            throw new DwsOperatorException(e.getMessage());
        }
    }

    /**
     * Returns the configured database when it exists, as the only schema.
     */
    @Override
    public List<String> getSchemaByDatabase() throws SQLException {
        List<String> list = new ArrayList<>();
        String sql = getQuerySqlBuilder().buildGetSchemaByDatabase();
        LOGGER.debug("sql:" + sql);
        try (PreparedStatement ps = getPrepStmt(sql, database, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        return list;
    }

    @Override
    public Map<String, String> getMainPartitionCols(String schema, String level)
            throws SQLException {
        long startTime = System.currentTimeMillis();
        String sql = getQuerySqlBuilder().buildGetPartitionCols(schema, level);
        LOGGER.debug("sql: " + sql);
        Map<String, String> map = getPartitionCols(sql, schema);
        long endTime = System.currentTimeMillis();
        LOGGER.info("query schema {} all partition cols cost: {} ms.", schema,
                Math.subtractExact(endTime, startTime));
        return map;
    }

    @Override
    public Map<String, String> getSubPartitionCols(String schema, String level)
            throws SQLException {
        String sql = getQuerySqlBuilder().buildGetSubPartitionCols(schema, level);
        LOGGER.debug("sql: " + sql);
        return getPartitionCols(sql, schema);
    }

    @Override
    public Map<String, String> getIndexCols(String schema, String level) throws SQLException {
        String sql = getQuerySqlBuilder().buildGetIndexCols(schema, level);
        LOGGER.debug("sql:" + sql);
        return getTbColMap(sql, schema);
    }

    /**
     * Maps "schema_table" to the partition columns, each followed by '\u0003', like the Oracle
     * client. Only expressions that are plain column lists can be kept; a table partitioned on a
     * function of its columns is left out.
     */
    private Map<String, String> getPartitionCols(String sql, String schema) throws SQLException {
        Map<String, String> map = new HashMap<>();
        try (PreparedStatement ps = getPrepStmt(sql, schema, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String owner = rs.getString(1);
                String name = rs.getString(2);
                String expression = rs.getString(3);
                List<String> columns = parseColumnList(expression);
                if (columns == null) {
                    LOGGER.info("Partition expression {} of table {}.{} is not a column list, skip it.",
                            expression, owner, name);
                    continue;
                }
                StringBuilder value = new StringBuilder();
                for (String column : columns) {
                    value.append(column).append(CommonUtil.FIELD_SEPRATOR);
                }
                map.put(owner + "_" + name, value.toString());
            }
        }
        return map;
    }

    /**
     * Splits "`a`,`b`" or "a" into column names; returns null when a part is not a bare name.
     */
    private static List<String> parseColumnList(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        List<String> columns = new ArrayList<>();
        for (String part : expression.split(",(?=(?:[^`]*`[^`]*`)*[^`]*$)")) {
            String column = part.trim();
            if (!COLUMN_NAME_PATTERN.matcher(column).matches()) {
                return null;
            }
            if (column.startsWith("`")) {
                column = column.substring(1, column.length() - 1).replace("``", "`");
            }
            columns.add(column);
        }
        return columns;
    }
}
