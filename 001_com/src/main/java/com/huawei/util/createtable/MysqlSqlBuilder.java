package com.huawei.util.createtable;

/**
 * MySQL queries on information_schema. In MySQL a schema is a database, so the schema parameter is
 * the database name; there are no table-level views, so the level is ignored.
 */
public class MysqlSqlBuilder extends QuerySqlBuilder {
    /**
     * Schema by name: returns the database itself when it exists.
     */
    @Override
    public String buildGetSchemaByDatabase() {
        // Only one placeholder, which MysqlClient binds to the configured database. An empty
        // result means that database does not exist.
        return "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?";
    }

    @Override
    public String buildGetTablesBySchemaSql(String schema, String level) {
        // The alias keeps the label TABLE_NAME, since the tables are read by label. 'BASE TABLE'
        // leaves views out.
        return "SELECT TABLE_NAME AS TABLE_NAME FROM information_schema.TABLES"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME";
    }

    @Override
    public String buildGetPrimaryKeySql(String schema, String level) {
        // In MySQL the primary key constraint is always named PRIMARY. ORDINAL_POSITION keeps the
        // key columns in key order.
        return "SELECT TABLE_NAME, COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE"
                + " WHERE TABLE_SCHEMA = ? AND CONSTRAINT_NAME = 'PRIMARY'"
                + " ORDER BY TABLE_NAME, ORDINAL_POSITION";
    }

    @Override
    public String buildGetTableCommentsSql(String schema, String level) {
        // A table without a comment reports an empty TABLE_COMMENT, not NULL, so <> '' is what
        // drops it.
        return "SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.TABLES"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' AND TABLE_COMMENT <> ''";
    }

    /**
     * One row per unique index other than the primary key. An index with an expression part has
     * a null column name there and is left out.
     */
    @Override
    public String buildGetUniqueIndexColsSql(String schema, String level) {
        // Grouping by INDEX_NAME gives one row per index. TABLE_SCHEMA fills the owner column.
        // HAVING drops the whole index when any part lacks a column name.
        return "SELECT TABLE_SCHEMA, TABLE_NAME,"
                + " GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX SEPARATOR ',')"
                + " FROM information_schema.STATISTICS"
                + " WHERE TABLE_SCHEMA = ? AND NON_UNIQUE = 0 AND INDEX_NAME <> 'PRIMARY'"
                + " GROUP BY TABLE_SCHEMA, TABLE_NAME, INDEX_NAME"
                + " HAVING SUM(CASE WHEN COLUMN_NAME IS NULL THEN 1 ELSE 0 END) = 0"
                + " ORDER BY TABLE_NAME, INDEX_NAME";
    }

    @Override
    public String buildGetIndexCols(String schema, String level) {
        // Expression parts are dropped here but the other columns of the same index stay.
        return "SELECT TABLE_NAME, COLUMN_NAME FROM information_schema.STATISTICS"
                + " WHERE TABLE_SCHEMA = ? AND NON_UNIQUE = 1 AND COLUMN_NAME IS NOT NULL"
                + " ORDER BY TABLE_NAME, INDEX_NAME, SEQ_IN_INDEX";
    }

    /**
     * Range partitioned tables with their partition expression; MysqlClient keeps those whose
     * expression is a plain column list.
     */
    @Override
    public String buildGetPartitionCols(String schema, String level) {
        // PARTITIONS has a row for every partition and subpartition, all with the same expression,
        // so DISTINCT gives one row per table.
        return "SELECT DISTINCT TABLE_SCHEMA, TABLE_NAME, PARTITION_EXPRESSION"
                + " FROM information_schema.PARTITIONS"
                + " WHERE TABLE_SCHEMA = ? AND PARTITION_METHOD IN ('RANGE', 'RANGE COLUMNS')"
                + " AND PARTITION_EXPRESSION IS NOT NULL";
    }

    @Override
    public String buildGetSubPartitionCols(String schema, String level) {
        // Unlike the main partition query, there is no filter on the partitioning method.
        return "SELECT DISTINCT TABLE_SCHEMA, TABLE_NAME, SUBPARTITION_EXPRESSION"
                + " FROM information_schema.PARTITIONS"
                + " WHERE TABLE_SCHEMA = ? AND SUBPARTITION_EXPRESSION IS NOT NULL";
    }

    /**
     * Columns of one table in column order. Unsigned integer types get an " unsigned" suffix, as
     * the type mapping expects. Only char and varchar report a length, and numeric types their
     * precision, so text and blob lengths beyond the int range never reach the parser. Defaults
     * come back as the plain value: MariaDB reports literals quoted and a NULL default as the
     * text NULL, which is undone here, and a current-timestamp default of a date-time column is
     * reported as CURRENT_TIMESTAMP.
     */
    @Override
    public String buildGetColNameAndTypeBySchema(String schema, String table) {
        // The WHEN order matters. The timestamp case runs first for both servers, and the
        // unquoting cases come after the version test, so MySQL defaults are left as they are. A
        // MariaDB default 'it''s' comes back as it's.
        return "SELECT c.COLUMN_NAME,"
                + " CASE WHEN LOWER(c.COLUMN_TYPE) LIKE '%unsigned%' THEN CONCAT(c.DATA_TYPE, ' unsigned')"
                + " ELSE c.DATA_TYPE END,"
                + " CASE WHEN c.DATA_TYPE IN ('char', 'varchar') THEN c.CHARACTER_MAXIMUM_LENGTH"
                + " ELSE c.NUMERIC_PRECISION END,"
                + " c.COLUMN_COMMENT, c.NUMERIC_SCALE, c.IS_NULLABLE,"
                + " CASE"
                + " WHEN c.COLUMN_DEFAULT IS NULL THEN NULL"
                + " WHEN c.DATA_TYPE IN ('timestamp', 'datetime')"
                + " AND LOWER(c.COLUMN_DEFAULT) LIKE 'current_timestamp%' THEN 'CURRENT_TIMESTAMP'"
                + " WHEN VERSION() NOT LIKE '%MariaDB%' THEN c.COLUMN_DEFAULT"
                + " WHEN c.COLUMN_DEFAULT = 'NULL' THEN NULL"
                + " WHEN CHAR_LENGTH(c.COLUMN_DEFAULT) >= 2 AND c.COLUMN_DEFAULT LIKE '''%'''"
                + " THEN REPLACE(SUBSTRING(c.COLUMN_DEFAULT, 2, CHAR_LENGTH(c.COLUMN_DEFAULT) - 2), '''''', '''')"
                + " ELSE c.COLUMN_DEFAULT END"
                + " FROM information_schema.COLUMNS c"
                + " WHERE c.TABLE_SCHEMA = ? AND c.TABLE_NAME = ? ORDER BY c.ORDINAL_POSITION";
    }
}
