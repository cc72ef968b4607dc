package com.huawei.gds.kafka.server.http.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.gds.kafka.server.http.HttpCommonResponse;
import com.taldenex.cdm.stream.Pipeline;
import com.taldenex.cdm.stream.PipelineManager;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * Answers the monitoring data of the running server: its configuration without the passwords and, per
 * pipeline, whether it runs and the rows written per table, which are counted when the monitor option is on.
 */
public class MonitorService implements BaseService {
    public static final String PATH = "/monitor";

    private static final String[] SECRETS = {"password", "kafkaPassword", "kafkaSSLTrustStorePassword"};

    @Override
    public void service(HttpRequest request, HttpCommonResponse response) {
        PipelineManager manager = PipelineManager.getInstance();
        // Only the JSON form loses the passwords. Its keys are the bean property names, so a
        // password property under any other name would be sent.
        JSONObject configuration = (JSONObject) JSON.toJSON(manager.getConfiguration());
        for (String secret : SECRETS) {
            configuration.remove(secret);
        }
        JSONArray pipelines = new JSONArray();
        for (Pipeline pipeline : manager.getPipelines().values()) {
            JSONObject item = new JSONObject();
            item.put("name", pipeline.getPipelineName());
            item.put("running", pipeline.isRunning());
            item.put("tables", pipeline.getTableData().getTableStatistics().values());
            pipelines.add(item);
        }
        response.getContent().put("configuration", configuration);
        response.getContent().put("pipelines", pipelines);
        // Without status OK the content is not sent.
        response.setResponseStatus(HttpResponseStatus.OK);
    }
}
