/* Stand-in for the cloud SDK model class CreateTemporaryAccessKeyByTokenRequest: only the members this project calls. */
package com.taldenex.sdk.iam.v3.model;

/**
 * A temporary-key request; the token itself travels in the client's credential.
 */
public class CreateTemporaryAccessKeyByTokenRequest {
    private CreateTemporaryAccessKeyByTokenRequestBody body;

    public CreateTemporaryAccessKeyByTokenRequest withBody(CreateTemporaryAccessKeyByTokenRequestBody body) {
        this.body = body;
        return this;
    }

    public CreateTemporaryAccessKeyByTokenRequestBody getBody() {
        return body;
    }
}
