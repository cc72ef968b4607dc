/* Stand-in for the cloud SDK model class CreateTemporaryAccessKeyByTokenRequestBody: only the members this project calls. */
package com.taldenex.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON body of a temporary-key request.
 */
public class CreateTemporaryAccessKeyByTokenRequestBody {
    @JsonProperty("auth")
    private TokenAuth auth;

    public CreateTemporaryAccessKeyByTokenRequestBody withAuth(TokenAuth auth) {
        this.auth = auth;
        return this;
    }
}
