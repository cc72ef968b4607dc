package com.huawei.tableconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Column mappings of one source table, in the order of the table mapping file.
 */
public class TableConfiguration {
    private final List<TableColumnMapping> tableColumnMappingList;

    /**
     * The list is copied, so each configuration owns its mappings.
     *
     * @param tableColumnMappingList the mappings, may be null for none
     */
    public TableConfiguration(List<TableColumnMapping> tableColumnMappingList) {
        // Changes to the caller's list after construction do not reach this configuration. Null
        // gives an empty list, never null.
        this.tableColumnMappingList = tableColumnMappingList == null ? new ArrayList<>()
                : new ArrayList<>(tableColumnMappingList);
    }

    public List<TableColumnMapping> getTableColumnMappingList() {
        // Read-only view, so callers cannot add or remove mappings.
        return Collections.unmodifiableList(tableColumnMappingList);
    }
}
