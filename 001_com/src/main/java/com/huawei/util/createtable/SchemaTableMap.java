package com.huawei.util.createtable;

import java.util.ArrayList;
import java.util.List;

/**
 * Tables of one source schema to be created in one target schema, read from a table mapping file
 * or expanded from a whole schema. The source and target table lists run in parallel by index.
 * Expanded entries have no target schema or tables (null), so the target names then follow the
 * usual rules: the DWS_S option or the source schema, and the prefix and special-symbol rules.
 */
public class SchemaTableMap {
    private final String srcSchema;

    private final String dstSchema;

    private final List<String> srcTables = new ArrayList<>();

    private final List<String> dstTables = new ArrayList<>();

    /**
     * A null table is not added, so an entry can start empty and be filled by
     * appendSchemaTableMap.
     */
    public SchemaTableMap(String srcSchema, String srcTable, String dstSchema, String dstTable) {
        this.srcSchema = srcSchema;
        this.dstSchema = dstSchema;
        appendSchemaTableMap(srcTable, dstTable);
    }

    /**
     * Adds a source table and its target table; a null target (an expanded table) is not added.
     */
    public void appendSchemaTableMap(String srcTable, String dstTable) {
        if (srcTable == null) {
            return;
        }
        // A source is always added but a target only when non-null. The lists therefore stay
        // aligned by index only if every call gives a target, or none does.
        srcTables.add(srcTable);
        if (dstTable != null) {
            dstTables.add(dstTable);
        }
    }

    public String getSrcSchema() {
        return srcSchema;
    }

    public String getDstSchema() {
        return dstSchema;
    }

    /**
     * The live list of source tables, never null.
     */
    public List<String> getSrcTable() {
        // This is the internal list, so changes made by a caller change this entry.
        return srcTables;
    }

    /**
     * The target tables in the order of the source tables, or null when none were given, so that
     * the target names are then derived from the source ones.
     */
    public List<String> getDstTable() {
        // When no targets were added, this returns null rather than an empty list.
        return dstTables.isEmpty() ? null : dstTables;
    }
}
