package com.huawei.util.createtable.iot;

import java.util.List;

/**
 * A table built from a thing model or an event class: the model id (none for events), the table
 * name, the model version and the columns.
 */
public class IOTTable {
    /**
     * Null for tables built from an event class.
     */
    private String tableId;

    private String tableName;

    private String tableVersion;

    /**
     * The setter keeps the caller's list itself, so later changes to that list show here.
     */
    private List<IOTTableColumn> columnList;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableVersion() {
        return tableVersion;
    }

    public void setTableVersion(String tableVersion) {
        this.tableVersion = tableVersion;
    }

    public List<IOTTableColumn> getColumnList() {
        return columnList;
    }

    public void setColumnList(List<IOTTableColumn> columnList) {
        this.columnList = columnList;
    }

    @Override
    public String toString() {
        // The columns print through IOTTableColumn.toString.
        return "IOTTable{tableId=" + tableId + ", tableName=" + tableName + ", tableVersion=" + tableVersion
                + ", columnList=" + columnList + "}";
    }
}
