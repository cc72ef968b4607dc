/*
 * Serves as the base source-database client. A QuerySqlBuilder supplies each query, and this class
 * turns the result sets into the maps and lists table creation needs. Methods returning null here
 * are overridden per database, as OracleClient does; the others work for any subclass that has set
 * a builder and a dbType. dbType chooses between the MySQL and Oracle rules for filtering column
 * types, mapping them to target types and quoting defaults. Column lists come back as type-mapped
 * Column objects whose comments are already escaped and quoted as SQL literals.
 */
package com.huawei.util.createtable;

import com.huawei.gds.kafka.common.utils.CommonUtil;

import io.netty.util.internal.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.sqoop.parse.impl.Column;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceDBClient extends BaseClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(SourceDBClient.class);

    /**
     * Compared case-insensitively with "mysql", and any other value takes the Oracle path. It must
     * be set before the column methods run, since they call equalsIgnoreCase on it.
     */
    private String dbType;

    private QuerySqlBuilder querySqlBuilder;

    public void setQuerySqlBuilder(QuerySqlBuilder qsb) {
        this.querySqlBuilder = qsb;
    }

    public QuerySqlBuilder getQuerySqlBuilder() {
        return querySqlBuilder;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    /**
     * Returns null, not an empty list, when a subclass does not override it.
     */
    public List<String> getSchemaByDatabase() throws SQLException {
        return null;
    }

    public Map<String, String> getMainPartitionCols(String schema, String level)
            throws SQLException {
        return null;
    }

    public Map<String, String> getSubPartitionCols(String schema, String level)
            throws SQLException {
        return null;
    }

    public Map<String, String> getPrimaryKey(String schema, String level) throws SQLException {
        long startTime = System.currentTimeMillis();
        String sql = querySqlBuilder.buildGetPrimaryKeySql(schema, level);
        LOGGER.debug("sql:" + sql);
        // Built with getTbColMap, so each table name maps to its key columns, each followed by the
        // separator.
        Map<String, String> map = getTbColMap(sql, schema);
        long endTime = System.currentTimeMillis();
        LOGGER.info("query schema {} all primary key cost: {} ms.", schema,
                Math.subtractExact(endTime, startTime));
        return map;
    }

    public Map<String, String> getTableComments(String schema, String level) throws SQLException {
        Map<String, String> map = new HashMap<>();
        long startTime = System.currentTimeMillis();
        String sql = querySqlBuilder.buildGetTableCommentsSql(schema, level);
        LOGGER.debug("sql:" + sql);
        try (PreparedStatement ps = getPrepStmt(sql, schema, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String tableName = rs.getString(1);
                String comment = rs.getString(2);
                // Only non-empty comments are kept. Each is escaped and quoted, e.g. it's becomes
                // 'it''s', under the upper-cased table name.
                if (!StringUtil.isNullOrEmpty(comment)) {
                    comment = escapeSQLString(comment);
                    comment = "'" + comment + "'";
                    map.put(tableName.toUpperCase(Locale.ROOT), comment);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        LOGGER.info("query schema {} all comments cost: {} ms.", schema,
                Math.subtractExact(endTime, startTime));
        return map;
    }

    /**
     * 表级别查询表的unique index。
     *
     * @param schema schema
     * @param level  level
     * @return map
     * @throws SQLException sqlE
     */
    public Map<String, String> getUniqueIndexCols(String schema, String level) throws SQLException {
        Map<String, String> map = new HashMap<>();
        long startTime = System.currentTimeMillis();
        String sql = querySqlBuilder.buildGetUniqueIndexColsSql(schema, level);
        LOGGER.debug("sql:" + sql);
        try (PreparedStatement ps = getPrepStmt(sql, schema, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String tableOwner = rs.getString(1);
                String tableName = rs.getString(2);
                String columns = rs.getString(3);
                // The key is "OWNER-TABLE" upper-cased. Every row for the same table appends its
                // column text plus the separator, so several rows accumulate into one string.
                String ownerTable = (tableOwner + '-' + tableName).toUpperCase(Locale.ROOT);
                if (map.containsKey(ownerTable)) {
                    String value = map.get(ownerTable);
                    value = value + columns + CommonUtil.FIELD_SEPRATOR;
                    map.put(ownerTable, value);
                } else {
                    map.put(ownerTable, columns + CommonUtil.FIELD_SEPRATOR);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("query schema {} all unique index cols cost: {} ms.", schema,
                Math.subtractExact(endTime, startTime));
        return map;
    }

    public Map<String, String> getIndexCols(String schema, String level) throws SQLException {
        return null;
    }

    public List<String> getTablesBySchema(String schema, String level) throws SQLException {
        List<String> tableList = new ArrayList<>();
        String sql = querySqlBuilder.buildGetTablesBySchemaSql(schema, level);
        LOGGER.debug("sql:" + sql);
        try (PreparedStatement ps = getPrepStmt(sql, schema, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Read by the label TABLE_NAME, so the builder's SQL must expose a column with
                // that name.
                String tableName = rs.getString("TABLE_NAME");

                tableList.add(tableName);
            }
        }
        return tableList;
    }

    /**
     * Rejects a null name or type, and names containing a comma, backtick or double quote. When
     * isFilterCol is true, the type must also be one CommonUtil recognises for the current dbType.
     */
    private boolean validateColumn(String colName, String colType, Boolean isFilterCol) {
        if (colName == null || colType == null) {
            return false;
        }

        if (colName.contains(",") || colName.contains("`") || colName.contains("\"")) {
            return false;
        }

        if (isFilterCol) {
            if (getDbType().equalsIgnoreCase("mysql")) {
                return CommonUtil.isContainedMySQLType(colType);
            } else {
                return CommonUtil.isContainedOracleType(colType);
            }
        }
        return true;
    }

    public List<Column> getColNameAndTypeBySchema(String schema, String table,
            Boolean isFilterCol) throws SQLException {
        List<Column> list = new ArrayList<>();
        Map<String, String> colNameMap = new HashMap<>();
        String sql = querySqlBuilder.buildGetColNameAndTypeBySchema(schema, table);
        LOGGER.info("sql is:\n {}", sql);
        try (PreparedStatement ps = getPrepStmt(sql, schema, table);
             ResultSet rs = ps.executeQuery()) {
            //查询表结构
            while (rs.next()) {
                // Result columns are read by position: 1 name, 2 type, 3 precision, 4 comment, 5
                // scale, 6 nullable, 7 default.
                String colName = (rs.getObject(1) == null) ? null : rs.getObject(1).toString();
                String colType = (rs.getObject(2) == null) ? null : rs.getObject(2).toString();
                LOGGER.info("colName is {},colType is {}", colName, colType);
                if (!validateColumn(colName, colType, isFilterCol)) {
                    continue;
                }

                try {
                    Integer dataPrecision = null;
                    // Precision is not read for longtext columns and stays null.
                    if (rs.getObject(3) != null && !"longtext".equalsIgnoreCase(colType)) {
                        dataPrecision = Integer.parseInt(rs.getObject(3).toString());
                    }
                    String comment = (rs.getObject(4) == null) ? null : rs.getObject(4).toString();
                    Integer dataScale = (rs.getObject(5) == null) ?
                            null :
                            Integer.parseInt(rs.getObject(5).toString());
                    String nullable = (rs.getObject(6) == null) ? null : rs.getObject(6).toString();

                    Object defaultObj = rs.getObject(7);
                    String dataDefault = defaultObj == null ? null : defaultObj.toString();
                    LOGGER.info("dataPrecision is {},dataScale is {}", dataPrecision, dataScale);
                    // Names are compared upper-cased, so the first spelling is kept and a later
                    // "Id" after "ID" is dropped.
                    if (colNameMap.containsKey(colName.toUpperCase(Locale.ROOT))) {
                        continue;
                    }

                    colNameMap.put(colName.toUpperCase(Locale.ROOT), colName);
                    if (getDbType().equalsIgnoreCase("mysql")) {
                        // The raw source type is replaced by the mapped target type, which uses
                        // the parsed precision and scale.
                        colType = CommonUtil.mapMysqlTypetoDws(colType, dataPrecision, dataScale);
                    } else {
                        colType = CommonUtil.mapOracleTypeToDws(colType, dataPrecision, dataScale);
                    }
                    Column column = initColumnInfo(colName, colType, comment, nullable,
                            dataDefault);
                    list.add(column);
                } catch (NumberFormatException e) {
                    LOGGER.error("parse str to num failed: {}", e.getMessage());
                }
            }
        }
        return list;
    }

    private Column initColumnInfo(String colName, String colType, String comment, String nullable,
            String dataDefault) {
        Column column = new Column();
        comment = escapeSQLString(comment);

        // Escaping runs first. A null or empty comment then becomes the empty literal '', any
        // other comment is wrapped in single quotes.
        if (StringUtil.isNullOrEmpty(comment)) {
            comment = "''";
        } else {
            comment = "'" + comment + "'";
        }

        // MySQL defaults are escaped and quoted except CURRENT_TIMESTAMP, which stays an
        // expression. For example O'Neil becomes 'O''Neil'. Oracle defaults pass through
        // unchanged.
        if (getDbType().equalsIgnoreCase("mysql") && !StringUtil.isNullOrEmpty(dataDefault)
                && !dataDefault.equalsIgnoreCase("CURRENT_TIMESTAMP")) {
            dataDefault = "'" + escapeSQLString(dataDefault) + "'";
        }

        column.setName(colName);
        column.setType(colType);
        column.setComment(comment);
        column.setNullable(nullable);
        column.setDefaultValue(dataDefault);
        return column;
    }

    /**
     * Doubles each single quote for use inside a SQL string literal, so it's becomes it''s. Null
     * comes back as null.
     */
    public String escapeSQLString(String value) {
        if (value != null && value.contains("'")) {
            value = value.replaceAll("'", "''");
        }
        return value;
    }

    /**
     * Groups two-column rows (table, column) by the table name exactly as returned. Each column is
     * appended followed by separator S, so rows (T,A) and (T,B) give T → "ASBS".
     */
    public Map<String, String> getTbColMap(String sql, String schema) throws SQLException {
        Map<String, String> map = new HashMap<>();
        try (PreparedStatement ps = getPrepStmt(sql, schema, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String tableName = rs.getString(1);
                String colName = rs.getString(2);
                if (map.containsKey(tableName)) {
                    String value = map.get(tableName);
                    value = value + colName + CommonUtil.FIELD_SEPRATOR;
                    map.put(tableName, value);
                } else {
                    map.put(tableName, colName + CommonUtil.FIELD_SEPRATOR);
                }
            }
        }
        return map;
    }
}
