/* Stand-in for the cloud SDK class IamClient (and its builder): only the members this project calls.
   It asks the local query service's sign-in endpoint for temporary keys. */
package com.taldenex.sdk.iam.v3;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldenex.sdk.core.auth.ICredential;
import com.taldenex.sdk.core.http.HttpConfig;
import com.taldenex.sdk.core.region.Region;
import com.taldenex.sdk.iam.v3.model.CreateTemporaryAccessKeyByTokenRequest;
import com.taldenex.sdk.iam.v3.model.CreateTemporaryAccessKeyByTokenResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sign-in service client. {@code createTemporaryAccessKeyByToken} posts the request body as JSON to
 * {@code <region endpoint>/v3/temporary-keys} with the token as X-Auth-Token and reads
 * {@code {"credential": {...}}}; an error answer is thrown as an unchecked exception.
 */
public class IamClient {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final String TEMPORARY_KEYS_PATH = "/v3/temporary-keys";

    private final ICredential credential;

    private final Region region;

    private final HttpConfig httpConfig;

    private IamClient(Builder builder) {
        this.credential = builder.credential;
        this.region = builder.region;
        this.httpConfig = builder.httpConfig == null ? HttpConfig.getDefaultHttpConfig() : builder.httpConfig;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public CreateTemporaryAccessKeyByTokenResponse createTemporaryAccessKeyByToken(
            CreateTemporaryAccessKeyByTokenRequest request) {
        String endpoint = region.getEndpoints().get(0);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint + TEMPORARY_KEYS_PATH).openConnection();
            if (connection instanceof HttpsURLConnection && httpConfig.isIgnoreSSLVerification()) {
                trustAll((HttpsURLConnection) connection);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (credential instanceof IAMCredentials) {
                connection.setRequestProperty("X-Auth-Token", ((IAMCredentials) credential).getXAuthToken());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(MAPPER.writeValueAsBytes(request.getBody()));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IllegalStateException("sign-in service answered " + status + ": "
                        + new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8));
            }
            return MAPPER.readValue(readAll(connection.getInputStream()), CreateTemporaryAccessKeyByTokenResponse.class);
        } catch (IOException e) {
            throw new UncheckedIOException("sign-in service call failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void trustAll(HttpsURLConnection connection) {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {trustAll}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot switch off certificate checks", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return out.toByteArray();
    }

    /**
     * Builds an IamClient from a credential, a region and HTTP settings.
     */
    public static class Builder {
        private ICredential credential;

        private Region region;

        private HttpConfig httpConfig;

        public Builder withCredential(ICredential credential) {
            this.credential = credential;
            return this;
        }

        public Builder withRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder withHttpConfig(HttpConfig httpConfig) {
            this.httpConfig = httpConfig;
            return this;
        }

        public IamClient build() {
            if (region == null) {
                throw new IllegalArgumentException("a region is required");
            }
            if (region.getEndpoints().isEmpty()) {
                throw new IllegalArgumentException("region " + region.getId() + " has no endpoint");
            }
            return new IamClient(this);
        }
    }
}
