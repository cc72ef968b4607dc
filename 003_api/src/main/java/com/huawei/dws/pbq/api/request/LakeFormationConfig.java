package com.huawei.dws.pbq.api.request;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * The data catalog a session attaches, sent inside CreateSessionRequest.
 */
@Data
public class LakeFormationConfig
{
    /**
     * Both Jackson and fastjson use the snake_case names, so either one writes the same JSON body.
     */
    @JsonProperty("instance_id")
    @JSONField(name = "instance_id")
    private String instanceId;

    @JsonProperty("catalog_name")
    @JSONField(name = "catalog_name")
    private String catalogName;
}
