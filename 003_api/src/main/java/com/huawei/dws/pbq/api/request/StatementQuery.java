/*
 * Statement request carrying its text, row limit, bindings, session and endpoint, using snake_case
 * names for both Jackson and fastjson.
 */
package com.huawei.dws.pbq.api.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class StatementQuery
{
    private String statement;
    private Integer limit;
    @JsonProperty("session_id")
    @JSONField(name = "session_id")
    private String sessionId;
    private List<List<String>> bindings;
    @JsonProperty("endpoint_id")
    @JSONField(name = "endpoint_id")
    private String endpointId;
    @JsonProperty("is_sync")
    @JSONField(name = "is_sync")
    private Boolean isSync = null;
}
