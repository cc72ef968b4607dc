package com.huawei.dws.pbq.api.model;

import java.util.List;

import lombok.Data;

/**
 * <dl>
 * <dt><b>Title:</b></dt>
 * <dd>结果集</dd>
 * </dl>
 */
@Data
public class StatementResultSet
{
    /**
     * Column descriptions, in column order.
     */
    private List<RowType> columns;

    /**
     * One list of values per row, each value in its text form; a SQL NULL is null.
     */
    private List<List<String>> rows;
}
