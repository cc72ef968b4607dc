package com.huawei.dws.pbq.api.response;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Create session result
 *
 *
 **/
@Data
public class SessionResponse {
    /**
     * Id of the new session, sent with every statement of it.
     */
    @JSONField(name = "session_id")
    @JsonProperty(value = "session_id")
    private String sessionId;
}
