/* Stand-in for the DWS table client's class RecordUtil: only the members this project calls. */
package com.taldenex.dws.client.util;

import com.taldenex.dws.client.model.Record;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for logging records.
 */
public final class RecordUtil {
    private RecordUtil() {
    }

    /**
     * The record's primary key values joined by commas in key order, e.g. "7" or "7,2024"; null when
     * the table has no primary key.
     */
    public static String getRecordPrimaryKeyValue(Record record) {
        if (record.getTableSchema().getPrimaryKeys().isEmpty()) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        for (String key : record.getTableSchema().getPrimaryKeys()) {
            if (value.length() > 0) {
                value.append(',');
            }
            value.append(record.getValues().get(key));
        }
        return value.toString();
    }

    /**
     * A copy of the record's values by column name.
     */
    public static Map<String, Object> toMap(Record record) {
        return new LinkedHashMap<>(record.getValues());
    }
}
