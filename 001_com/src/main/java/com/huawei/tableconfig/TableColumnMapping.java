package com.huawei.tableconfig;

/**
 * One column line of the table mapping file. The target column is quoted the way the target
 * table's columns are read ("col"). A plain mapping names the source column the value comes
 * from; a function mapping instead gives the SQL expression that fills the target column, and
 * such a column is left out of the temporary table.
 */
public class TableColumnMapping {
    private final String sourceColumnName;

    private final String targetColumnName;

    private final String function;

    /**
     * Nothing is checked here, so either name may be null.
     */
    public TableColumnMapping(String sourceColumnName, String targetColumnName, String function) {
        this.sourceColumnName = sourceColumnName;
        this.targetColumnName = targetColumnName;
        this.function = function;
    }

    /**
     * Source column as written in the mapping file, or null for a function mapping.
     */
    public String getSourceColumnName() {
        return sourceColumnName;
    }

    public String getTargetColumnName() {
        return targetColumnName;
    }

    /**
     * SQL expression for the target column, or null for a plain mapping.
     */
    public String getFunction() {
        return function;
    }

    @Override
    public String toString() {
        // Prints "target=source", or "target=expression" when a function is set. The function wins
        // if both are set.
        return targetColumnName + "=" + (function == null ? sourceColumnName : function);
    }
}
