/*
 * Carries the two identifiers of an asynchronous SQL statement, mapped to the JSON keys session_id
 * and statement_id for both fastjson and Jackson, with explicit setters that carry the Jackson
 * names for reading.
 */
package com.huawei.dws.pbq.api.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Asynchronous SQL return information
 *
 *
 **/
@Getter
public class AsyncQueryResponse {
    @JSONField(name = "session_id")
    @JsonProperty(value = "session_id")
    private String sessionId;
    @JSONField(name = "statement_id")
    @JsonProperty(value = "statement_id")
    private String statementId;
    @JsonProperty(value = "session_id")
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    @JsonProperty(value = "statement_id")
    public void setStatementId(String statementId) {
        this.statementId = statementId;
    }
}
