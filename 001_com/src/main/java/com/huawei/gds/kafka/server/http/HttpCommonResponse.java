/*
 * Holds one reply built by a service: a numeric return code, an error message and JSON content,
 * which toJsonString serialises under retCode, errorMsg and content, plus an HTTP status that
 * stays out of the JSON and becomes the response status line.
 */
package com.huawei.gds.kafka.server.http;

import com.alibaba.fastjson.JSONObject;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.StandardCharsets;

public class HttpCommonResponse {
    private int retCode;
    private String errorMsg = "";
    private JSONObject content = new JSONObject();
    /**
     * Defaults to ACCEPTED, not OK; HttpServerHandler.writeResponse sends the JSON body only for
     * OK, so a service must set OK for its content to be returned.
     */
    private HttpResponseStatus responseStatus = HttpResponseStatus.ACCEPTED;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public HttpResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(HttpResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * UTF-8 bytes of toJsonString, used as the response body.
     */
    public byte[] getBytes() {
        return toJsonString().getBytes(StandardCharsets.UTF_8);
    }

    public String toJsonString() {
        JSONObject jsonData = new JSONObject();
        jsonData.put("retCode", retCode);
        jsonData.put("errorMsg", errorMsg);
        jsonData.put("content", content);
        return jsonData.toJSONString();
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
            "retCode=" + retCode +
            ", errorMsg='" + errorMsg + '\'' +
            ", content='" + content + '\'' +
            ", responseStatus=" + responseStatus +
            '}';
    }
}
