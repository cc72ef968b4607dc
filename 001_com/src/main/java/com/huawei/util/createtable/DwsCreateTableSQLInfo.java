package com.huawei.util.createtable;

import com.huawei.gds.kafka.common.utils.CommonUtil;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.sqoop.parse.impl.Column;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the DWS statements for one source table: the CREATE TABLE statement, and the statements
 * that set column defaults and table and column comments.
 *
 * <p>The CREATE TABLE text holds no string literal, because it is run through the encoding that
 * doubles single quotes; comments and defaults, which carry literals, are kept for the second
 * statement list that is run with the single-quote-safe encoding.
 *
 * <p>The target table and column names are lower-cased and quoted. The key of the table is its
 * primary key, or, without one, its first unique index (created as a UNIQUE constraint); the key
 * is also the hash distribution key. A table with neither has no key and no distribution clause,
 * and is created only when tables without a primary key are allowed.
 *
 * <p>The maps come from the source client: primary keys by table name, unique indexes by
 * "SCHEMA-TABLE" in upper case, comments by table name in upper case, partition columns by
 * "schema_table"; column lists are separated by '\u0003'.
 */
public class DwsCreateTableSQLInfo {
    private static final Logger LOGGER = LoggerFactory.getLogger(DwsCreateTableSQLInfo.class);

    private static final String LIST_SEPARATOR = CommonUtil.FIELD_SEPRATOR;

    private static final String ROW_OPTIONS = "WITH (ORIENTATION=ROW, COMPRESSION=NO)";

    private static final String COLUMN_OPTIONS = "WITH (ORIENTATION=COLUMN, COMPRESSION=LOW)";

    // DWS range partitioning takes at most four key columns
    private static final int MAX_PARTITION_KEYS = 4;

    private static final String PARTITION_NAME = "p_max";

    private static final String EXTEND_FIELD_TYPE = "TEXT";

    private static final String DELETE_FLAG_TYPE = "SMALLINT";

    private final String srcSchema;

    private final CreateTableConfig conf;

    private final Map<String, String> partitionCols;

    private final Map<String, String> primaryKeyCols;

    private final Map<String, String> uniqueIndexCols;

    private final Map<String, String> tableCommentsInfo;

    private String srcTable;

    private String dwsSchema;

    private String dwsTable;

    private String noPrimaryTableName;

    public DwsCreateTableSQLInfo(String srcSchema, CreateTableConfig conf,
            Map<String, String> partitionCols, Map<String, String> primaryKeyCols,
            Map<String, String> uniqueIndexCols, Map<String, String> tableCommentsInfo) {
        this.srcSchema = srcSchema;
        this.conf = conf;
        this.partitionCols = partitionCols;
        this.primaryKeyCols = primaryKeyCols;
        this.uniqueIndexCols = uniqueIndexCols;
        this.tableCommentsInfo = tableCommentsInfo;
    }

    /**
     * The source table name when the last built table has neither a primary key nor a usable
     * unique index, otherwise null.
     */
    public String getNoPrimaryTableName() {
        return noPrimaryTableName;
    }

    /**
     * Builds the CREATE TABLE statement (preceded by a DROP TABLE when tables are to be dropped
     * first). Returns null when there are no columns, or when the table has no key and tables
     * without a primary key are not to be created.
     *
     * @param columns   source columns with their DWS types
     * @param dstSchema target schema
     * @param srcTable  source table
     * @param dstTable  target table
     * @return the statements, each ending with ";\n", or null
     */
    public String buildDwsCreateTableSQL(List<Column> columns, String dstSchema, String srcTable,
            String dstTable) {
        this.srcTable = srcTable;
        this.dwsSchema = dstSchema;
        this.dwsTable = dstTable.toLowerCase(Locale.ROOT);
        this.noPrimaryTableName = null;
        if (columns == null || columns.isEmpty()) {
            LOGGER.error("Table {}.{} has no column.", srcSchema, srcTable);
            return null;
        }

        // source column name in upper case -> target column name
        Map<String, String> targetNames = new LinkedHashMap<>();
        for (Column column : columns) {
            targetNames.put(column.getName().toUpperCase(Locale.ROOT), targetColumnName(column.getName()));
        }

        boolean isPrimaryKey = true;
        List<String> keyColumns = getUsableColumns(splitList(lookup(primaryKeyCols, srcTable)), targetNames);
        if (keyColumns == null) {
            isPrimaryKey = false;
            keyColumns = getFirstUsableUniqueIndex(targetNames);
        }
        if (keyColumns == null) {
            noPrimaryTableName = srcTable;
            if ("false".equalsIgnoreCase(conf.getCreateNoPrimaryTable())) {
                LOGGER.warn("Table {}.{} has no primary key or unique index, not created.", srcSchema, srcTable);
                return null;
            }
            LOGGER.info("Table {}.{} has no primary key or unique index.", srcSchema, srcTable);
        }

        String qualifiedName = getQualifiedTableName();
        StringBuilder sql = new StringBuilder();
        if (conf.isDropTable()) {
            sql.append("DROP TABLE IF EXISTS ").append(qualifiedName).append(";\n");
            sql.append("CREATE TABLE ");
        } else {
            sql.append("CREATE TABLE IF NOT EXISTS ");
        }
        sql.append(qualifiedName).append(" (\n");

        List<String> columnDefinitions = new ArrayList<>();
        for (Column column : columns) {
            StringBuilder definition = new StringBuilder();
            definition.append(quoteIdentifier(targetColumnName(column.getName()))).append(' ')
                    .append(column.getType());
            if (conf.isSyncFieldNotNULL() && isNotNull(column.getNullable())) {
                definition.append(" NOT NULL");
            }
            columnDefinitions.add(definition.toString());
        }
        addExtendColumns(columnDefinitions, targetNames);
        if (keyColumns != null) {
            columnDefinitions.add((isPrimaryKey ? "PRIMARY KEY (" : "UNIQUE (") + joinIdentifiers(keyColumns) + ")");
        }
        for (int i = 0; i < columnDefinitions.size(); i++) {
            sql.append("    ").append(columnDefinitions.get(i));
            sql.append(i < columnDefinitions.size() - 1 ? ",\n" : "\n");
        }
        sql.append(")\n").append(getStorageOptions());
        if (keyColumns != null) {
            sql.append("\nDISTRIBUTE BY HASH (").append(joinIdentifiers(keyColumns)).append(")");
        }
        sql.append(buildPartitionClause(targetNames, keyColumns));
        sql.append(";\n");
        return sql.toString();
    }

    /**
     * Builds the statements run after the table is created: the table comment, the column
     * comments and, when defaults are synchronized, the column defaults. Uses the table of the
     * last buildDwsCreateTableSQL call. Returns an empty string when there is nothing to set.
     *
     * @param columns source columns
     * @return the statements, each ending with ";\n"
     */
    public String buildDefaultValueAndComments(List<Column> columns) {
        StringBuilder sql = new StringBuilder();
        String qualifiedName = getQualifiedTableName();
        String tableComment = tableCommentsInfo == null || srcTable == null
                ? null : tableCommentsInfo.get(srcTable.toUpperCase(Locale.ROOT));
        if (isCommentLiteral(tableComment)) {
            sql.append("COMMENT ON TABLE ").append(qualifiedName).append(" IS ")
                    .append(tableComment).append(";\n");
        }
        if (columns == null) {
            return sql.toString();
        }
        for (Column column : columns) {
            String columnName = quoteIdentifier(targetColumnName(column.getName()));
            if (isCommentLiteral(column.getComment())) {
                sql.append("COMMENT ON COLUMN ").append(qualifiedName).append('.').append(columnName)
                        .append(" IS ").append(column.getComment()).append(";\n");
            }
        }
        if (conf.isSyncFieldDefaults()) {
            for (Column column : columns) {
                String defaultValue = column.getDefaultValue() == null ? null : column.getDefaultValue().trim();
                if (StringUtil.isNullOrEmpty(defaultValue) || "NULL".equalsIgnoreCase(defaultValue)) {
                    continue;
                }
                sql.append("ALTER TABLE ").append(qualifiedName).append(" ALTER COLUMN ")
                        .append(quoteIdentifier(targetColumnName(column.getName())))
                        .append(" SET DEFAULT ").append(defaultValue).append(";\n");
            }
        }
        return sql.toString();
    }

    /**
     * The extension columns that are configured, then the delete flag, each skipped when a source
     * column already has its name.
     */
    private void addExtendColumns(List<String> columnDefinitions, Map<String, String> targetNames) {
        List<String[]> extendColumns = new ArrayList<>();
        extendColumns.add(new String[] {conf.getPcdcColumnSourceName(), EXTEND_FIELD_TYPE});
        extendColumns.add(new String[] {conf.getPcdcColumnOpTypeName(), EXTEND_FIELD_TYPE});
        extendColumns.add(new String[] {conf.getPcdcColumnOpTSName(), getTimestampType(conf.getPcdcColumnOpTSType())});
        extendColumns.add(new String[] {conf.getPcdcColumnCurrentTSName(),
            getTimestampType(conf.getPcdcColumnCurrentTSType())});
        extendColumns.add(new String[] {conf.getPcdcColumnOpPositionName(), EXTEND_FIELD_TYPE});
        extendColumns.add(new String[] {conf.getPcdcColumnPosName(), EXTEND_FIELD_TYPE});
        extendColumns.add(new String[] {conf.getDeleteFlag(), DELETE_FLAG_TYPE});
        for (String[] extendColumn : extendColumns) {
            String name = extendColumn[0];
            if (StringUtil.isNullOrEmpty(name)) {
                continue;
            }
            if (targetNames.containsKey(name.toUpperCase(Locale.ROOT))) {
                LOGGER.warn("Table {}.{} already has column {}, extension column not added.",
                        srcSchema, srcTable, name);
                continue;
            }
            targetNames.put(name.toUpperCase(Locale.ROOT), targetColumnName(name));
            columnDefinitions.add(quoteIdentifier(targetColumnName(name)) + " " + extendColumn[1]);
        }
    }

    /**
     * Only BIGINT is kept as given; any other type is TEXT, as the option check does.
     */
    private static String getTimestampType(String type) {
        return "BIGINT".equalsIgnoreCase(type) ? "BIGINT" : "TEXT";
    }

    private String getStorageOptions() {
        return CommonUtil.ORIENTATION_COLUMN.equalsIgnoreCase(conf.getStoredType()) ? COLUMN_OPTIONS : ROW_OPTIONS;
    }

    /**
     * A range partition over the source partition key columns (sub-partition keys follow the main
     * ones), with a single partition holding every value. Left out when partitions are not asked
     * for, when the table is not partitioned, when a key column is missing, or when the table key
     * does not hold all partition columns, which DWS requires of a unique key.
     */
    private String buildPartitionClause(Map<String, String> targetNames, List<String> keyColumns) {
        if (!"true".equalsIgnoreCase(conf.getIsCreatePartition())) {
            return "";
        }
        List<String> partitionKeys = getUsableColumns(splitList(lookup(partitionCols, srcSchema + "_" + srcTable)),
                targetNames);
        if (partitionKeys == null) {
            return "";
        }
        if (keyColumns != null && !keyColumns.containsAll(partitionKeys)) {
            LOGGER.warn("Key of table {}.{} does not contain partition columns {}, table not partitioned.",
                    srcSchema, srcTable, partitionKeys);
            return "";
        }
        if (partitionKeys.size() > MAX_PARTITION_KEYS) {
            LOGGER.warn("Table {}.{} has {} partition columns, only the first {} are used.", srcSchema, srcTable,
                    partitionKeys.size(), MAX_PARTITION_KEYS);
            partitionKeys = partitionKeys.subList(0, MAX_PARTITION_KEYS);
        }
        StringBuilder maxValues = new StringBuilder();
        for (int i = 0; i < partitionKeys.size(); i++) {
            maxValues.append(i == 0 ? "MAXVALUE" : ", MAXVALUE");
        }
        return "\nPARTITION BY RANGE (" + joinIdentifiers(partitionKeys) + ")\n("
                + "\n    PARTITION " + quoteIdentifier(PARTITION_NAME) + " VALUES LESS THAN (" + maxValues + ")\n)";
    }

    /**
     * The first unique index whose columns all exist in the table.
     */
    private List<String> getFirstUsableUniqueIndex(Map<String, String> targetNames) {
        String ownerTable = (srcSchema + '-' + srcTable).toUpperCase(Locale.ROOT);
        for (String index : splitList(lookup(uniqueIndexCols, ownerTable))) {
            List<String> indexColumns = new ArrayList<>();
            for (String column : index.split(",")) {
                if (!column.trim().isEmpty()) {
                    indexColumns.add(column.trim());
                }
            }
            List<String> usable = getUsableColumns(indexColumns, targetNames);
            if (usable != null) {
                return usable;
            }
        }
        return null;
    }

    /**
     * Maps the source key columns to target column names. Returns null for an empty key, or when
     * a key column is not among the table's columns (for example filtered out for its type).
     */
    private List<String> getUsableColumns(List<String> sourceColumns, Map<String, String> targetNames) {
        if (sourceColumns.isEmpty()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String sourceColumn : sourceColumns) {
            String target = targetNames.get(sourceColumn.toUpperCase(Locale.ROOT));
            if (target == null) {
                LOGGER.warn("Key column {} is not a column of table {}.{}, key {} not used.", sourceColumn,
                        srcSchema, srcTable, sourceColumns);
                return null;
            }
            if (!result.contains(target)) {
                result.add(target);
            }
        }
        return result;
    }

    /**
     * Exact key first, then a key differing only in case.
     */
    private static String lookup(Map<String, String> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        String value = map.get(key);
        if (value != null) {
            return value;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static List<String> splitList(String value) {
        List<String> result = new ArrayList<>();
        if (value == null) {
            return result;
        }
        for (String item : value.split(LIST_SEPARATOR)) {
            if (!item.isEmpty()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Oracle reports "N" and MySQL "NO" for a column that must have a value.
     */
    private static boolean isNotNull(String nullable) {
        if (nullable == null) {
            return false;
        }
        String value = nullable.trim();
        return "N".equalsIgnoreCase(value) || "NO".equalsIgnoreCase(value)
                || "NOTNULL".equalsIgnoreCase(value) || "NOT NULL".equalsIgnoreCase(value);
    }

    /**
     * Comments arrive as quoted literals; the empty literal means no comment.
     */
    private static boolean isCommentLiteral(String comment) {
        if (comment == null) {
            return false;
        }
        String value = comment.trim();
        return value.length() > 2 && value.startsWith("'") && value.endsWith("'");
    }

    private String getQualifiedTableName() {
        return quoteIdentifier(dwsSchema) + "." + quoteIdentifier(dwsTable);
    }

    private static String targetColumnName(String sourceName) {
        return sourceName.toLowerCase(Locale.ROOT);
    }

    private static String joinIdentifiers(List<String> names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            if (joined.length() > 0) {
                joined.append(", ");
            }
            joined.append(quoteIdentifier(name));
        }
        return joined.toString();
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
