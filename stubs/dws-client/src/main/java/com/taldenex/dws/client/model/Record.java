/* Stand-in for the DWS table client's class Record: only the members this project calls. */
package com.taldenex.dws.client.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One committed row waiting to be written: its table and its column values by column name.
 */
public class Record {
    private final TableSchema tableSchema;
    private final WriteMode writeMode;
    private final Map<String, Object> values;

    public Record(TableSchema tableSchema, WriteMode writeMode, Map<String, Object> values) {
        this.tableSchema = tableSchema;
        this.writeMode = writeMode;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }

    /**
     * Values in the order they were set, keyed by the table's own column names.
     */
    public Map<String, Object> getValues() {
        return values;
    }
}
