package com.huawei.dws.pbq.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * sql接口返回结果封装类
 */
@Data
public class StatementResult {
    /**
     * 执行状态
     */
    private String status;
    /**
     * sql执行后生成的id
     */
    @JsonProperty("statement_id")
    private String statementId;
    /**
     * 总条数
     */
    @JsonProperty("num_rows")
    private int numRows;
    /**
     * 结果总条数
     */
    @JsonProperty("row_count")
    private int rowCount;
    /**
     * 总页数
     */
    @JsonProperty("page_count")
    private int pageCount;
    /**
     * 当前页数
     */
    @JsonProperty("page_no")
    private int pageNo;
    /**
     * 错误码
     */
    @JsonProperty("err_code")
    private String err_code;
    /**
     * 结果集
     */
    @JsonProperty("result_set")
    private StatementResultSet resultSet;
    /**
     * 错误信息
     */
    private String message;
}
