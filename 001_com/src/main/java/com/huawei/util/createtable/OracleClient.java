/*
 * Acts as the Oracle source client. It opens a JDBC thin connection from the config and installs
 * OracleSqlBuilder, which supplies the SQL for every query. It reads schema names, partition
 * columns and non-unique index columns from the resulting rows. Partition and index results are
 * maps from a table key to its column names, each followed by CommonUtil.FIELD_SEPRATOR.
 */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleClient extends SourceDBClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleClient.class);

    public OracleClient(CreateTableConfig conf)
            throws DwsOperatorException, ClassNotFoundException {
        try {
            String url = conf.getSrcDBUrl();
            String userName = conf.getSrcUserName();
            String password = conf.getSrcPassword();
            String database = conf.getSrcDatabase();
            String oracleUrlHeader = "jdbc:oracle:thin:@";
            // The URL is built as jdbc:oracle:thin:@ + url + "/" + database, so url carries host
            // and port and database carries the service name. Example: "dbhost:1521" and "ORCL"
            // give jdbc:oracle:thin:@dbhost:1521/ORCL.
            String oracleUrlFull = oracleUrlHeader + url + "/" + database;
            Class.forName("oracle.jdbc.driver.OracleDriver");
            setDbConn(DriverManager.getConnection(oracleUrlFull, userName, password));
            // The builder must be set before any query method runs, since each of them asks
            // getQuerySqlBuilder() for its SQL.
            setQuerySqlBuilder(new OracleSqlBuilder());
        } catch (ClassNotFoundException e) {
            LOGGER.error("Error occurred when create oracle connection", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error occurred when create oracle connection", e);
            throw new DwsOperatorException(e.getMessage());
        }
    }

    @Override
    public List<String> getSchemaByDatabase() throws SQLException {
        List<String> list = new ArrayList<>();
        String sql = getQuerySqlBuilder().buildGetSchemaByDatabase();
        LOGGER.debug("sql:" + sql);
        // Neither schema nor table is handed to getPrepStmt for the schema list query.
        try (PreparedStatement ps = getPrepStmt(sql, null, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String schemaName = rs.getString(1);
                list.add(schemaName);
            }
        }
        return list;
    }

    @Override
    public Map<String, String> getMainPartitionCols(String schema, String level)
            throws SQLException {
        long startTime = System.currentTimeMillis();
        String mainPartSql = getQuerySqlBuilder().buildGetPartitionCols(schema, level);
        LOGGER.debug("sql: " + mainPartSql);
        Map<String, String> map = getPartitionCols(mainPartSql, schema);
        // Main and sub-partition maps share the owner_name key, so sub-partition columns can be
        // appended after the main ones.
        Map<String, String> subPartMap = getSubPartitionCols(schema, level);
        // 将子分区列合并到主分区列之后
        for (String ownerAndName : subPartMap.keySet()) {
            String subPartCols = subPartMap.get(ownerAndName);
            // With separator S: main "C1S" plus sub "C2S" gives "C1SC2S". A table found only among
            // sub-partitions gets its sub value plus one more S, e.g. "C2SS".
            if (map.containsKey(ownerAndName)) {
                String value = map.get(ownerAndName);
                value = value + subPartCols;
                map.put(ownerAndName, value);
            } else {
                map.put(ownerAndName, subPartCols + CommonUtil.FIELD_SEPRATOR);
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("query schema {} all partition cols cost: {} ms.", schema,
                Math.subtractExact(endTime, startTime));
        return map;
    }

    @Override
    public Map<String, String> getSubPartitionCols(String schema, String level)
            throws SQLException {
        String subPartSql = getQuerySqlBuilder().buildGetSubPartitionCols(schema, level);
        LOGGER.debug("sql: " + subPartSql);
        return getPartitionCols(subPartSql, schema);
    }

    @Override
    public Map<String, String> getIndexCols(String schema, String level) throws SQLException {
        long startTime = System.currentTimeMillis();
        String sql = getQuerySqlBuilder().buildGetIndexCols(schema, level);
        LOGGER.debug("sql:" + sql);
        Map<String, String> map = getTbColMap(sql, schema);
        long endTime = System.currentTimeMillis();
        LOGGER.info("query schema {} all non-unique index cols cost: {} ms.", schema,
                Math.subtractExact(endTime, startTime));
        return map;
    }

    /**
     * Rows are (owner, table, column), and columns are appended in result-set order, each followed
     * by the separator. The key joins owner and table with "_" without case changes, unlike the
     * upper-cased "OWNER-TABLE" keys of getUniqueIndexCols.
     */
    private Map<String, String> getPartitionCols(String sql, String schema) throws SQLException {
        Map<String, String> map = new HashMap<>();
        try (PreparedStatement ps = getPrepStmt(sql, schema, null);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String owner = rs.getString(1);
                String name = rs.getString(2);
                String colName = rs.getString(3);
                final String ownerAndName = owner + "_" + name;
                if (map.containsKey(ownerAndName)) {
                    String value = map.get(ownerAndName);
                    value = value + colName + CommonUtil.FIELD_SEPRATOR;
                    map.put(ownerAndName, value);
                } else {
                    map.put(ownerAndName, colName + CommonUtil.FIELD_SEPRATOR);
                }
            }
        }
        return map;
    }
}
