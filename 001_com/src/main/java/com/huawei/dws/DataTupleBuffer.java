/*
 * Holds the text accumulated for one batch of change records together with its metadata: an
 * operator type, a buffer name that RtTunnel uses to choose how the batch is applied, per-kind
 * record counts, target table and schema, a start time, a column count and a header list. Text
 * goes into one StringBuilder through the appendBuffer overloads.
 */
package com.huawei.dws;

import com.huawei.gds.kafka.common.utils.CommonUtil;
import com.taldenex.cdm.stream.source.RecordType;

import java.util.List;

/**
 * This class represents an in-memory tuple buffer.
 */
public class DataTupleBuffer {
    private String operatorType;

    private String bufferName;

    private StringBuilder buffer;

    private Long recordCount;

    private RecordType recordsType;

    private Long insertCount;

    private Long updateCount;

    private Long deleteCount;

    private String tableName;

    private String schemaName;

    private Long startTime;

    /**
     * Unlike the other Long fields, which the two-argument constructor leaves null, the column
     * count starts at zero in both constructors.
     */
    private Long columnCount = 0L;

    private List<String> realHeaderList;

    /**
     * Leaves the counters, start time and record type null, so their getters return null until the
     * matching setters run; unboxing them before that throws NullPointerException.
     */
    public DataTupleBuffer(final String operatorType, final String bufferName) {
        this.buffer = new StringBuilder();
        this.operatorType = operatorType;
        this.bufferName = bufferName;
    }

    /**
     * Starts as a mixed buffer with all counters and the start time at zero; the operator type
     * stays null, so it has to be set before code such as RtTunnel.processDataList calls equals on
     * it.
     */
    public DataTupleBuffer() {
        this.bufferName = CommonUtil.DML_MIX;
        this.buffer = new StringBuilder();
        insertCount = 0L;
        deleteCount = 0L;
        updateCount = 0L;
        recordCount = 0L;
        startTime = 0L;
        recordsType = RecordType.MIXED;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(Long recordCount) {
        this.recordCount = recordCount;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public RecordType getRecordsType() {
        return recordsType;
    }

    public void setRecordsType(RecordType recordsType) {
        this.recordsType = recordsType;
    }

    public Long getInsertCount() {
        return insertCount;
    }

    public void setInsertCount(Long insertCount) {
        this.insertCount = insertCount;
    }

    public Long getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(Long updateCount) {
        this.updateCount = updateCount;
    }

    public Long getDeleteCount() {
        return deleteCount;
    }

    public void setDeleteCount(Long deleteCount) {
        this.deleteCount = deleteCount;
    }

    public String getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(String operatorType) {
        this.operatorType = operatorType;
    }

    public String getBufferName() {
        return bufferName;
    }

    public void setBufferName(String bufferName) {
        this.bufferName = bufferName;
    }

    public void appendBuffer(String str) {
        this.buffer.append(str);
    }

    public void appendBuffer(StringBuilder str) {
        this.buffer.append(str);
    }

    /**
     * Replaces the builder, so text appended earlier is no longer reachable through this buffer.
     */
    public void setBuffer(StringBuilder buffer) {
        this.buffer = buffer;
    }

    /**
     * Hands out the live builder rather than a copy; appending to the returned builder changes
     * this buffer's content.
     */
    public StringBuilder getBuffer() {
        return this.buffer;
    }

    public Long getColumnCount() {
        return this.columnCount;
    }

    public void setColumnCount(Long columnCount) {
        this.columnCount = columnCount;
    }

    public List<String> getRealHeaderList() {
        return realHeaderList;
    }

    public void setRealHeaderList(List<String> realHeaderList) {
        this.realHeaderList = realHeaderList;
    }
}
