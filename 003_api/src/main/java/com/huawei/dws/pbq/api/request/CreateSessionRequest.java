/*
 * Request body naming the endpoint and lake formation config for a new session, mapped to the same
 * snake_case names for both Jackson and fastjson.
 */
package com.huawei.dws.pbq.api.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class CreateSessionRequest
{
    @JsonProperty("endpoint_id")
    @JSONField(name = "endpoint_id")
    private String endpointId;

    @JsonProperty("lake_formation_config")
    @JSONField(name = "lake_formation_config")
    private LakeFormationConfig lakeFormationConfig;
}
