/*
 * Holds a REST call's outcome: the body text, the HTTP status code (Jackson key http_status_code)
 * and a header map.
 */
package com.huawei.dws.pbq.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * restful interface response
 *
 **/
@Getter
@Setter
public class RestResponse {
    private String body;

    @JsonProperty(value = "http_status_code")
    private int httpStatusCode;

    private Map<String, String> heads;
}
