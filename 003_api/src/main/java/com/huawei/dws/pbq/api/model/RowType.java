/*
 * Describes one result-set column for Jackson. The keys table_id and column_id map to camel-case
 * fields, the rest bind by name, and Lombok supplies accessors.
 */
package com.huawei.dws.pbq.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * <dl>
 * <dt><b>Title:</b></dt>
 * <dd>结果集描述信息</dd>
 * </dl>
 */
@Data
public class RowType
{
    private String name;

    @JsonProperty("table_id")
    private long tableId;

    @JsonProperty("column_id")
    private int columnId;

    @JsonProperty("format")
    private int format;

    private int type;

    private int size;

    private int typemod;
}
