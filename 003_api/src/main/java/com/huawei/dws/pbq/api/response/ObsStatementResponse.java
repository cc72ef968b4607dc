/*
 * Holds a statement reply with a status code and an ObsStatementResult list beside the session and
 * statement ids; its redeclared id fields and Lombok accessors override those of
 * AsyncQueryResponse, and ConvertUtils copies it into a StatementResponse.
 */
package com.huawei.dws.pbq.api.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.dws.pbq.api.model.ObsStatementResult;

import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * PLD SQL result
 *
 *
 **/
@Getter
@Setter
@Data
public class ObsStatementResponse extends AsyncQueryResponse {
    @JSONField(name = "status")
    private int status;

    @JSONField(name = "statement_id")
    @JsonProperty(value = "statement_id")
    private String statementId;

    @JSONField(name = "session_id")
    @JsonProperty(value = "session_id")
    private String sessionId;

    @JSONField(name = "results")
    @JsonProperty(value = "results")
    private List<ObsStatementResult> results;
}
