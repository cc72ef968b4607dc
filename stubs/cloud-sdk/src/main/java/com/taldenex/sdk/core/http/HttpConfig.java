/* Stand-in for the cloud SDK class HttpConfig: only the members this project calls. */
package com.taldenex.sdk.core.http;

/**
 * HTTP settings of a client.
 */
public class HttpConfig {
    private boolean ignoreSSLVerification;

    /**
     * A new default configuration each time, so changing it affects only the caller's client.
     */
    public static HttpConfig getDefaultHttpConfig() {
        return new HttpConfig();
    }

    public HttpConfig withIgnoreSSLVerification(boolean ignoreSSLVerification) {
        this.ignoreSSLVerification = ignoreSSLVerification;
        return this;
    }

    public boolean isIgnoreSSLVerification() {
        return ignoreSSLVerification;
    }
}
