/* Stand-in for the DWS table client's class TableSchema: only the members this project calls. */
package com.taldenex.dws.client.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Columns and primary key of one table, as read from the database catalog.
 */
public class TableSchema {
    private final String schemaName;
    private final String tableName;
    private final Map<String, Column> columns = new LinkedHashMap<>();
    private final List<String> primaryKeys;

    public TableSchema(String schemaName, String tableName, List<Column> columns, List<String> primaryKeys) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        for (Column column : columns) {
            this.columns.put(column.getName(), column);
        }
        this.primaryKeys = Collections.unmodifiableList(new ArrayList<>(primaryKeys));
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The column of that name, matched exactly first and then ignoring case; null when the table
     * has none.
     */
    public Column getColumn(String name) {
        if (name == null) {
            return null;
        }
        Column column = columns.get(name);
        if (column != null) {
            return column;
        }
        for (Column candidate : columns.values()) {
            if (candidate.getName().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Primary key column names in key order; empty when the table has no primary key.
     */
    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }
}
