package com.taldenex.cdm.stream;

/**
 * Rows written to one table since the pipeline started, kept when monitoring is on. An update is
 * counted once here, although the buffer holds its before and after lines.
 */
public class TableStatistics {
    // "schema.table" of the source table
    private String name;
    /**
     * Long counters. This class only stores them; the caller computes and sets each value.
     */
    private long insertCount;
    private long deleteCount;
    private long updateCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getInsertCount() {
        return insertCount;
    }

    public void setInsertCount(long insertCount) {
        this.insertCount = insertCount;
    }

    public long getDeleteCount() {
        return deleteCount;
    }

    public void setDeleteCount(long deleteCount) {
        this.deleteCount = deleteCount;
    }

    public long getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(long updateCount) {
        this.updateCount = updateCount;
    }

    @Override
    public String toString() {
        // Also used for monitoring logs. Holds only the name and counts.
        return "TableStatistics{name='" + name + '\'' + ", insertCount=" + insertCount + ", deleteCount="
            + deleteCount + ", updateCount=" + updateCount + '}';
    }
}
