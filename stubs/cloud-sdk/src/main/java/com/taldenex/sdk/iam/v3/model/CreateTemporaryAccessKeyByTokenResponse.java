/* Stand-in for the cloud SDK model class CreateTemporaryAccessKeyByTokenResponse: only the members this project calls. */
package com.taldenex.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer to a temporary-key request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateTemporaryAccessKeyByTokenResponse {
    @JsonProperty("credential")
    private Credential credential;

    public Credential getCredential() {
        return credential;
    }
}
