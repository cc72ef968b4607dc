package com.huawei.util.createtable;

/**
 * Oracle data dictionary queries. The table level picks the views: ALL_ (objects the user can
 * see), DBA_ (every object) or USER_ (the user's own objects). The ALL_ and DBA_ views are
 * filtered on the owner given as the schema parameter; the USER_ views have no owner column, so
 * their queries take no schema parameter and report the current user as the owner.
 */
public class OracleSqlBuilder extends QuerySqlBuilder {
    /**
     * Only these types report CHAR_LENGTH. All others report DATA_PRECISION.
     */
    private static final String CHAR_TYPES = "('CHAR', 'NCHAR', 'VARCHAR', 'VARCHAR2', 'NVARCHAR2')";

    @Override
    public String buildGetSchemaByDatabase() {
        // No placeholder and no level: every owner with a table the user can see.
        return "SELECT DISTINCT OWNER FROM ALL_TABLES ORDER BY OWNER";
    }

    @Override
    public String buildGetTablesBySchemaSql(String schema, String level) {
        String prefix = viewPrefix(level);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT TABLE_NAME FROM ").append(prefix).append("TABLES WHERE ");
        if (!isUserLevel(level)) {
            // USER_TABLES has no OWNER column, so at the user level the query has no placeholder.
            sql.append("OWNER = ? AND ");
        }
        // Dropped tables waiting in the recycle bin keep a BIN$ name.
        sql.append("TABLE_NAME NOT LIKE 'BIN$%' ORDER BY TABLE_NAME");
        return sql.toString();
    }

    @Override
    public String buildGetPrimaryKeySql(String schema, String level) {
        String prefix = viewPrefix(level);
        StringBuilder sql = new StringBuilder();
        // Constraint names are unique only within an owner, so the join also matches owner and
        // table.
        sql.append("SELECT cc.TABLE_NAME, cc.COLUMN_NAME FROM ")
                .append(prefix).append("CONSTRAINTS c JOIN ")
                .append(prefix).append("CONS_COLUMNS cc ON c.OWNER = cc.OWNER")
                .append(" AND c.CONSTRAINT_NAME = cc.CONSTRAINT_NAME AND c.TABLE_NAME = cc.TABLE_NAME")
                .append(" WHERE c.CONSTRAINT_TYPE = 'P'");
        // 'P' is the constraint type of primary keys.
        if (!isUserLevel(level)) {
            sql.append(" AND c.OWNER = ?");
        }
        sql.append(" ORDER BY cc.TABLE_NAME, cc.POSITION");
        return sql.toString();
    }

    @Override
    public String buildGetTableCommentsSql(String schema, String level) {
        String prefix = viewPrefix(level);
        StringBuilder sql = new StringBuilder();
        // TABLE_TYPE = 'TABLE' leaves out view comments.
        sql.append("SELECT TABLE_NAME, COMMENTS FROM ").append(prefix)
                .append("TAB_COMMENTS WHERE TABLE_TYPE = 'TABLE' AND COMMENTS IS NOT NULL");
        if (!isUserLevel(level)) {
            sql.append(" AND OWNER = ?");
        }
        return sql.toString();
    }

    @Override
    public String buildGetUniqueIndexColsSql(String schema, String level) {
        // The uniqueness value is a literal from this class and is never caller input, so it goes
        // into the query text.
        return buildIndexColsAggSql(level, "UNIQUE");
    }

    /**
     * One row per index: owner, table and the index's columns in position order, joined by ','.
     */
    private String buildIndexColsAggSql(String level, String uniqueness) {
        String prefix = viewPrefix(level);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT i.TABLE_OWNER, i.TABLE_NAME,")
                .append(" LISTAGG(ic.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY ic.COLUMN_POSITION)")
                .append(" FROM ").append(prefix).append("INDEXES i JOIN ")
                .append(prefix).append("IND_COLUMNS ic ON i.INDEX_NAME = ic.INDEX_NAME");
        // USER_IND_COLUMNS has no INDEX_OWNER, so there the join is on the index name alone.
        if (!isUserLevel(level)) {
            sql.append(" AND i.OWNER = ic.INDEX_OWNER");
        }
        sql.append(" WHERE i.UNIQUENESS = '").append(uniqueness).append("'");
        if (!isUserLevel(level)) {
            // The filter is on the table owner, so indexes on the schema's tables count even when
            // another owner made them.
            sql.append(" AND i.TABLE_OWNER = ?");
        }
        // One row per index, with the grouped column list.
        sql.append(" GROUP BY i.TABLE_OWNER, i.TABLE_NAME, i.INDEX_NAME")
                .append(" ORDER BY i.TABLE_NAME, i.INDEX_NAME");
        return sql.toString();
    }

    @Override
    public String buildGetIndexCols(String schema, String level) {
        String prefix = viewPrefix(level);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ic.TABLE_NAME, ic.COLUMN_NAME FROM ")
                .append(prefix).append("INDEXES i JOIN ")
                .append(prefix).append("IND_COLUMNS ic ON i.INDEX_NAME = ic.INDEX_NAME");
        if (!isUserLevel(level)) {
            sql.append(" AND i.OWNER = ic.INDEX_OWNER");
        }
        // 'NONUNIQUE' is the UNIQUENESS value of non-unique indexes.
        sql.append(" WHERE i.UNIQUENESS = 'NONUNIQUE'");
        if (!isUserLevel(level)) {
            sql.append(" AND i.TABLE_OWNER = ?");
        }
        // Sorting by table, then index, then position keeps each index's columns together and in
        // key order.
        sql.append(" ORDER BY ic.TABLE_NAME, ic.INDEX_NAME, ic.COLUMN_POSITION");
        return sql.toString();
    }

    @Override
    public String buildGetPartitionCols(String schema, String level) {
        return buildKeyColumnsSql(level, "PART_KEY_COLUMNS");
    }

    @Override
    public String buildGetSubPartitionCols(String schema, String level) {
        return buildKeyColumnsSql(level, "SUBPART_KEY_COLUMNS");
    }

    /**
     * Partition key columns of tables: owner, table name, column name, in key order.
     */
    private String buildKeyColumnsSql(String level, String view) {
        String prefix = viewPrefix(level);
        StringBuilder sql = new StringBuilder();
        if (isUserLevel(level)) {
            // The user_ key-column views have no OWNER column, so USER gives the current user as
            // the owner.
            sql.append("SELECT USER, NAME, COLUMN_NAME FROM ").append(prefix).append(view)
                    .append(" WHERE OBJECT_TYPE = 'TABLE'");
        } else {
            sql.append("SELECT OWNER, NAME, COLUMN_NAME FROM ").append(prefix).append(view)
                    .append(" WHERE OBJECT_TYPE = 'TABLE' AND OWNER = ?");
        }
        sql.append(" ORDER BY NAME, COLUMN_POSITION");
        return sql.toString();
    }

    /**
     * Columns of one table in column order. Character types report their length in characters
     * as the precision, which the type mapping widens for multi-byte data.
     */
    @Override
    public String buildGetColNameAndTypeBySchema(String schema, String table) {
        // Always the ALL_ views, whatever the level. The LEFT JOIN keeps columns without a
        // comment, and their comment is null.
        return "SELECT c.COLUMN_NAME, c.DATA_TYPE,"
                + " CASE WHEN c.DATA_TYPE IN " + CHAR_TYPES + " THEN c.CHAR_LENGTH ELSE c.DATA_PRECISION END,"
                + " cm.COMMENTS, c.DATA_SCALE, c.NULLABLE, c.DATA_DEFAULT"
                + " FROM ALL_TAB_COLUMNS c LEFT JOIN ALL_COL_COMMENTS cm ON cm.OWNER = c.OWNER"
                + " AND cm.TABLE_NAME = c.TABLE_NAME AND cm.COLUMN_NAME = c.COLUMN_NAME"
                + " WHERE c.OWNER = ? AND c.TABLE_NAME = ? ORDER BY c.COLUMN_ID";
    }
}
