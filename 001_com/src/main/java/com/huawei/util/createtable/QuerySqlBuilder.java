package com.huawei.util.createtable;

import java.util.Locale;

/**
 * Builds the dictionary queries that the source clients run. Values (schema, table) are never put
 * into the text: each query has '?' placeholders for them, bound by BaseClient.getPrepStmt in the
 * order schema, table. The level is the dictionary view prefix (all_, dba_ or user_); a source
 * without such views ignores it.
 *
 * <p>Result columns, by position, as the clients read them:
 * <ul>
 * <li>schemas: schema name</li>
 * <li>tables: TABLE_NAME (read by label)</li>
 * <li>primary keys and non-unique index columns: table name, column name, in key order</li>
 * <li>table comments: table name, comment</li>
 * <li>unique indexes: owner, table name, the index's columns joined by ',' (one row per index)</li>
 * <li>partition and sub-partition keys: owner, table name, column name, in key order</li>
 * <li>columns: name, type, precision (character length for character types), comment, scale,
 * nullable, default</li>
 * </ul>
 */
public abstract class QuerySqlBuilder {
    /**
     * Level used when the given one is not a known view prefix.
     */
    public static final String DEFAULT_LEVEL = "all_";

    public abstract String buildGetSchemaByDatabase();

    public abstract String buildGetTablesBySchemaSql(String schema, String level);

    public abstract String buildGetPrimaryKeySql(String schema, String level);

    public abstract String buildGetTableCommentsSql(String schema, String level);

    public abstract String buildGetUniqueIndexColsSql(String schema, String level);

    public abstract String buildGetIndexCols(String schema, String level);

    public abstract String buildGetPartitionCols(String schema, String level);

    public abstract String buildGetSubPartitionCols(String schema, String level);

    /**
     * The schema is bound first and the table second.
     */
    public abstract String buildGetColNameAndTypeBySchema(String schema, String table);

    /**
     * Returns the view prefix in upper case, e.g. "ALL_". Only the known prefixes are used, since
     * the prefix becomes part of the query text; anything else gives the default level.
     */
    protected static String viewPrefix(String level) {
        // A null level gives the default. Locale.ROOT keeps the case mapping the same on every
        // default locale.
        String realLevel = level == null ? DEFAULT_LEVEL : level.toLowerCase(Locale.ROOT);
        // Anything not in the list falls back to all_, so no caller text reaches the query.
        if (!CreateTableApp.availableLevelList.contains(realLevel)) {
            realLevel = DEFAULT_LEVEL;
        }
        // For example "User_" gives "USER_", and "x" gives "ALL_".
        return realLevel.toUpperCase(Locale.ROOT);
    }

    /**
     * The user_ views hold only the current user's objects and have no owner column to filter on.
     */
    protected static boolean isUserLevel(String level) {
        // Compared after normalising, so "user_" and "USER_" both count, and an unknown level
        // counts as all_.
        return "USER_".equals(viewPrefix(level));
    }
}
