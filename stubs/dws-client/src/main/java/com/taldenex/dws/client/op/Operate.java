/* Stand-in for the DWS table client's class Operate: only the members this project calls. */
package com.taldenex.dws.client.op;

import com.taldenex.dws.client.DwsClient;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.model.WriteMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the values of one row for one table; commit hands the row to the client's buffer.
 */
public class Operate {
    private final DwsClient client;
    private final TableSchema tableSchema;
    private final WriteMode writeMode;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Operate(DwsClient client, TableSchema tableSchema, WriteMode writeMode) {
        this.client = client;
        this.tableSchema = tableSchema;
        this.writeMode = writeMode;
    }

    /**
     * Sets one column; the name is matched as TableSchema.getColumn matches it, and a null value
     * writes NULL.
     */
    public void setObject(String columnName, Object value) throws DwsClientException {
        Column column = tableSchema.getColumn(columnName);
        if (column == null) {
            throw new DwsClientException(ExceptionCode.INVALID_ARGUMENT, "column " + columnName + " not found in "
                    + tableSchema.getSchemaName() + "." + tableSchema.getTableName());
        }
        values.put(column.getName(), value);
    }

    /**
     * Queues the row; it is written when the client's buffer reaches the batch size, or at close.
     */
    public void commit() throws DwsClientException {
        if (values.isEmpty()) {
            throw new DwsClientException(ExceptionCode.INVALID_ARGUMENT, "no column set");
        }
        if (writeMode == WriteMode.UPDATE) {
            if (tableSchema.getPrimaryKeys().isEmpty()) {
                throw new DwsClientException(ExceptionCode.INVALID_ARGUMENT, "write mode UPDATE needs a primary key on "
                        + tableSchema.getSchemaName() + "." + tableSchema.getTableName());
            }
            if (!values.keySet().containsAll(tableSchema.getPrimaryKeys())
                    || values.size() == tableSchema.getPrimaryKeys().size()) {
                throw new DwsClientException(ExceptionCode.INVALID_ARGUMENT,
                        "write mode UPDATE needs every primary key column and at least one other column");
            }
        }
        client.commit(new Record(tableSchema, writeMode, values));
    }
}
