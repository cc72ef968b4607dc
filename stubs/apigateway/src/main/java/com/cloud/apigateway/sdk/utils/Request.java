/* Stand-in for the API gateway SDK class Request: only the members this project calls. */
package com.cloud.apigateway.sdk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request to be signed: key and secret, method, full url, headers and body.
 */
public class Request {
    private String key;

    private String secret;

    private String method;

    private String url;

    private String body;

    private final Map<String, String> headers = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * A second header of the same name replaces the first.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
