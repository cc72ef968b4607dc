package com.huawei.util.rest;

import java.util.Map;
import java.util.TreeMap;

/**
 * Status, headers and body of a REST call. Header names are looked up ignoring case, as HTTP
 * defines them.
 */
public class RestResponse {
    private int httpStatusCode;

    /**
     * Case-insensitive from the start, so getHeads works before setHeads is called.
     */
    private Map<String, String> heads = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private String body;

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getHeads() {
        return heads;
    }

    public void setHeads(Map<String, String> heads) {
        // The caller's map is copied into a case-insensitive one, and null gives an empty map.
        // Names that differ only in case collapse into one entry, and the last one put wins.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (heads != null) {
            headers.putAll(heads);
        }
        this.heads = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
