/*
 * Pairs a row count with a statement result set, bound from row_count and result_set.
 */
package com.huawei.dws.pbq.api.model.obs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.dws.pbq.api.model.StatementResultSet;

import lombok.Data;

@Data
public class ResultSet
{
    @JsonProperty("row_count")
    private int rowCount;

    @JsonProperty("result_set")
    private StatementResultSet statementResultSet;
}
