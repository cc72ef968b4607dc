/*
 * Builds a new pooled Apache HttpClient on each call, with server trust chosen from the scheme and
 * the trustServer flag in HttpConfig. createHttpsClient validates the scheme and builds an
 * SSLContext pinned to TLSv1.2. It then registers plain and TLS socket factories, caps the pool
 * and applies the three timeouts from the config. The context either accepts any certificate chain
 * or trusts only what a key store bundled as a class resource holds. Checked failures during setup
 * are logged and rethrown as RestClientException.
 */
package com.huawei.util.rest;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

    /**
     * The caller owns the returned client and its connection manager and must close them;
     * RestClient does so after each attempt.
     */
    static CloseableHttpClient createHttpsClient(String scheme, HttpConfig httpConfig) {
        boolean trustServer = httpConfig.isTrustServer();
        int connectTimeout = httpConfig.getConnectTimeout();
        int connectionRequestTimeout = httpConfig.getConnectionRequestTimeout();
        int socketTimeout = httpConfig.getSocketTimeout();
        int maxConnections = httpConfig.getMaxConnections();

        // Rejects the scheme before any TLS setup if it is null or anything other than exact http
        // or https.
        checkScheme(scheme);
        SSLContext context = buildContext(scheme, trustServer);

        // With trustServer set, the host name in the certificate is not compared with the
        // requested host; otherwise the library's default verifier applies.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(context,
                trustServer ? NoopHostnameVerifier.INSTANCE : SSLConnectionSocketFactory.getDefaultHostnameVerifier());

        // The registry key is matched against the request's scheme, so an http URL uses a plain
        // socket and never touches the TLS context.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new PlainConnectionSocketFactory()).register("https", sslsf).build();

        // Only the total cap is set; the per-route limit stays at the manager default.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // Increate max total connection to maxConnections
        cm.setMaxTotal(maxConnections);

        // RequestConfig takes these values in milliseconds; RestClient fills the socket (read)
        // timeout from seconds.
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout).setSocketTimeout(socketTimeout).build();

        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setConnectionManager(cm).build();
    }

    private static SSLContext buildContext(String scheme, boolean trustServer) {
        SSLContextBuilder contextBuilder = SSLContexts.custom().setProtocol("TLSv1.2");

        SSLContext context;
        // An http scheme still needs a context for the https registration, so it gets the
        // accept-all variant and skips the key store.
        if (trustServer || scheme.equals("http")) {
            context = buildHttpContext(contextBuilder);
        } else {
            context = buildHttpsContext(contextBuilder);
        }

        return context;
    }

    private static SSLContext buildHttpsContext(SSLContextBuilder contextBuilder) {
        // The resource name is resolved relative to this class's package; if it is absent the
        // stream is null, and KeyStore.load then creates an empty store.
        try (InputStream caInput = HttpUtils.class.getResourceAsStream("serverKeyStore")) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            String pwd = getCAPd();
            trustStore.load(caInput, pwd.toCharArray());
            // Passing no trust strategy means only certificates that chain to entries in the
            // loaded store are accepted.
            return contextBuilder.loadTrustMaterial(trustStore, null).build();
        } catch (IOException e) {
            // All five checked exceptions produce the same logged message and are wrapped, so
            // callers deal with one unchecked type.
            String cause = "[RestClient][createHttpsClient] Can't send https request whith keystore: " + e.getMessage();
            LOGGER.error(cause);
            throw new RestClientException(cause);
        } catch (KeyStoreException e) {
            String cause = "[RestClient][createHttpsClient] Can't send https request whith keystore: " + e.getMessage();
            LOGGER.error(cause);
            throw new RestClientException(cause);
        } catch (NoSuchAlgorithmException e) {
            String cause = "[RestClient][createHttpsClient] Can't send https request whith keystore: " + e.getMessage();
            LOGGER.error(cause);
            throw new RestClientException(cause);
        } catch (CertificateException e) {
            String cause = "[RestClient][createHttpsClient] Can't send https request whith keystore: " + e.getMessage();
            LOGGER.error(cause);
            throw new RestClientException(cause);
        } catch (KeyManagementException e) {
            String cause = "[RestClient][createHttpsClient] Can't send https request whith keystore: " + e.getMessage();
            LOGGER.error(cause);
            throw new RestClientException(cause);
        }
    }

    private static SSLContext buildHttpContext(SSLContextBuilder contextBuilder) {
        SSLContext context;
        TrustStrategy trustStrategy;
        trustStrategy = new TrustStrategy() {
            @Override
            public boolean isTrusted(X509Certificate[] chain, String authType) {
                // Returning true for every chain and auth type makes the context accept any server
                // certificate.
                return true;
            }
        };
        try {
            context = contextBuilder.loadTrustMaterial(null, trustStrategy).build();
        } catch (KeyManagementException e) {
            // Building the context can still fail, for example if the TLSv1.2 protocol is
            // unavailable; that failure is logged and wrapped.
            String cause = "[RestClient][createHttpsClient] Load trust material failed,"
                + "exception information is :" + e.getMessage();
            LOGGER.error(cause);
            throw new RestClientException(cause);
        } catch (NoSuchAlgorithmException e) {
            String cause = "[RestClient][createHttpsClient] Load trust material failed,"
                + "exception information is :" + e.getMessage();
            LOGGER.error(cause);
            throw new RestClientException(cause);
        } catch (KeyStoreException e) {
            String cause = "[RestClient][createHttpsClient] Load trust material failed,"
                + "exception information is :" + e.getMessage();
            LOGGER.error(cause);
            throw new RestClientException(cause);
        }
        return context;
    }

    private static void checkScheme(String scheme) {
        if (null == scheme) {
            String eMsg = "[RestClient][createHttpsClient] Http scheme is empty, can't deal with it.";
            LOGGER.error(eMsg);
            throw new RestClientException(eMsg);
        } else if (!scheme.equals("https") && !scheme.equals("http")) {
            String eMsg = "[RestClient][createHttpsClient] Http scheme is " + scheme
                + " but https or http can't deal with it.";
            LOGGER.error(eMsg);
            throw new RestClientException(eMsg);
        }
    }

    /**
     * Get CA passwd
     *
     * @return CA password
     */
    static String getCAPd() {
        // Supplies the password used to load the bundled trust store.
        return "CAPd";
    }
}
