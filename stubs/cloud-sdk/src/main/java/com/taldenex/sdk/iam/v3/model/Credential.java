/* Stand-in for the cloud SDK model class Credential: only the members this project calls. */
package com.taldenex.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Access key, secret key, security token and, for temporary keys, when they expire (ISO-8601, UTC).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Credential {
    @JsonProperty("access")
    private String access;

    @JsonProperty("secret")
    private String secret;

    @JsonProperty("securitytoken")
    private String securitytoken;

    @JsonProperty("expires_at")
    private String expiresAt;

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getSecuritytoken() {
        return securitytoken;
    }

    public void setSecuritytoken(String securitytoken) {
        this.securitytoken = securitytoken;
    }

    public String getExpiresAt() {
        return expiresAt;
    }
}
