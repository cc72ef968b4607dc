/* Stand-in for the cloud SDK model class TokenAuth: only the members this project calls. */
package com.taldenex.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The auth part of a temporary-key request.
 */
public class TokenAuth {
    @JsonProperty("identity")
    private TokenAuthIdentity identity;

    public TokenAuth withIdentity(TokenAuthIdentity identity) {
        this.identity = identity;
        return this;
    }
}
