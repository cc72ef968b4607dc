/* Stand-in for the cloud SDK class IAMCredentials: only the members this project calls. */
package com.taldenex.sdk.iam.v3;

import com.taldenex.sdk.core.auth.ICredential;

/**
 * Sign-in service credential: a token sent as the X-Auth-Token header.
 */
public class IAMCredentials implements ICredential {
    private String xAuthToken;

    public IAMCredentials withXAuthToken(String xAuthToken) {
        this.xAuthToken = xAuthToken;
        return this;
    }

    public String getXAuthToken() {
        return xAuthToken;
    }
}
