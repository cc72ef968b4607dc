package com.huawei.util.createtable.iot;

/**
 * Result of the IoT token request: the token from the X-Subject-Token header, and the project and
 * domain ids from the response body.
 */
public class TokenInfo {
    /**
     * Read from the X-Subject-Token header, not from the body.
     */
    private String token;

    private String projectId;

    private String domainId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Both ids come from the response body.
     */
    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }
}
