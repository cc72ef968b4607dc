package com.huawei.util.createtable.iot;

import java.util.Objects;

/**
 * A column of an IoT table: its name and its type, either a model data type (integer, long,
 * string, double, object) or, for columns read back from DWS, the DWS type. Two columns are equal
 * when both name and type are equal, so column lists can be compared with containsAll.
 */
public class IOTTableColumn {
    private String columnName;

    private String columnType;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing the exact class means a subclass is never equal, which keeps equals symmetric.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        IOTTableColumn column = (IOTTableColumn) other;
        // Objects.equals accepts null fields, so two columns with null name and type are equal.
        return Objects.equals(columnName, column.columnName) && Objects.equals(columnType, column.columnType);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals. A column changed after it goes into a hash set can no
        // longer be found there.
        return Objects.hash(columnName, columnType);
    }

    @Override
    public String toString() {
        return "IOTTableColumn{columnName=" + columnName + ", columnType=" + columnType + "}";
    }
}
