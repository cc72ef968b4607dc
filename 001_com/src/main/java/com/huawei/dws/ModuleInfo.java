package com.huawei.dws;

/**
 * Tags that start log lines, so the lines of one processing step can be found together.
 */
public enum ModuleInfo {
    MODULE_PROCESS_DATA("[PROCESS_DATA]"),
    MODULE_SQL_EXEC("[SQL_EXEC]"),
    MODULE_TABLE_CHECKING("[TABLE_CHECKING]"),
    MODULE_TIMER("[TIMER]");

    private final String value;

    /**
     * The values include the brackets, so a tag can start a log line as it is.
     */
    ModuleInfo(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
