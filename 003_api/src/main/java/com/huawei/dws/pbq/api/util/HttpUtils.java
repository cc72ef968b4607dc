/*
 * Builds pooled Apache HttpClient instances that speak plain HTTP or TLS 1.2. createHttpsClient
 * validates the scheme with checkScheme, gets an SSLContext from buildHttpContext seeded by
 * getSecureRandom, and limits the TLS socket factory to the cipher suites getTlsCipherSuites
 * keeps. Timeouts and pool size come from an HttpConfig. Failures while building the SSL context
 * become DwsApiException, while failures in choosing a random source or ciphers are only logged.
 */
package com.huawei.dws.pbq.api.util;

import com.huawei.dws.pbq.api.exception.DwsApiException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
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
     * Create an SSL HTTP client object
     *
     * @param scheme http/https
     * @param httpconfig http configuration
     * @return CloseableHttpClient
     * @throws DwsApiException dwsApiException
     */
    static CloseableHttpClient createHttpsClient(String scheme, HttpConfig httpconfig) throws DwsApiException {
        int connectTimeout = httpconfig.getConnectTimeout();
        int connectionRequestTimeout = httpconfig.getConnectionRequestTimeout();
        // Passed unchanged to RequestConfig; for HttpClient a negative value such as HttpConfig's
        // default of -1 leaves the read timeout undefined so the system default applies, and 0
        // means no timeout.
        int socketTimeout = httpconfig.getSocketTimeout();
        int maxConnections = httpconfig.getMaxConnections();

        // Check the scheme protocol
        checkScheme(scheme);
        // The context is pinned to TLSv1.2 and the socket factory below allows only that protocol,
        // so a server offering only other versions fails the handshake.
        SSLContext sslcontext = buildHttpContext(SSLContexts.custom().setProtocol("TLSv1.2"));
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslcontext,
                new String[]{ "TLSv1.2"}, getTlsCipherSuites(),
                SSLConnectionSocketFactory.getDefaultHostnameVerifier()
        );

        // Both schemes are registered whatever the scheme argument is; checkScheme only rejects
        // other values.
        Registry<ConnectionSocketFactory> socketFactoryRegistry =
                RegistryBuilder.<ConnectionSocketFactory>create().register("http", new PlainConnectionSocketFactory())
                        .register("https", sslsf).build();
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // Total and per-route limits are both maxConnections, so a single host may take the whole
        // pool; with the default of 100, one route can hold all 100 connections.
        cm.setMaxTotal(maxConnections);
        cm.setDefaultMaxPerRoute(maxConnections);

        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
                .setConnectionRequestTimeout(connectionRequestTimeout).setSocketTimeout(socketTimeout).build();
        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setConnectionManager(cm).build();
    }


    /**
     * Builds the context from the given builder with the random source from getSecureRandom; no
     * key or trust material is added here, and checked setup failures are logged and rethrown as
     * DwsApiException carrying the cause.
     */
    private static SSLContext buildHttpContext(SSLContextBuilder sslContextBuilder) throws DwsApiException {
        SSLContext sslcontext;
        try {
            sslcontext = sslContextBuilder.setSecureRandom(getSecureRandom()).build();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            String cause = "[RestClient][createHttpsClient] Load trust material failed,exception information is :"
                    + e.getMessage();
            LOGGER.error(cause);
            throw new DwsApiException(cause, e);
        }
        return sslcontext;
    }

    /**
     * Check http protocol, expect https & http
     *
     * @param scheme http scheme
     * @throws DwsApiException exp
     */
    private static void checkScheme(String scheme) throws DwsApiException {
        if (null == scheme) {
            String eMsg = "[RestClient][createHttpsClient] Http scheme is empty, can't deal with it.";
            LOGGER.error(eMsg);
            throw new DwsApiException(eMsg);
        }
        // Comparison is exact and case-sensitive: "https" and "http" pass, while "HTTPS" or "ftp"
        // is rejected.
        if (!(scheme.equals("https") || scheme.equals("http"))) {
            String eMsg = "[RestClient][createHttpsClient] Http scheme is " + scheme
                    + " but https or http can't deal with it.";
            LOGGER.error(eMsg);
            throw new DwsApiException(eMsg);
        }
    }

    /**
     * Returns the strong-algorithm instance on Windows and a default instance elsewhere; any
     * exception is logged and null is returned instead of an error.
     */
    public static SecureRandom getSecureRandom() {
        SecureRandom secureRandom = null;
        try {
            if (isWindows()) {
                secureRandom = SecureRandom.getInstanceStrong();
            } else {
                secureRandom = new SecureRandom();
            }
        } catch (Exception e) {
            LOGGER.error("get SecureRandom failed!");
        }

        return secureRandom;
    }

    public static boolean isWindows() {
        String os = System.getProperty("os.name");
        // A null or empty os.name counts as not Windows; lowering with Locale.ROOT keeps the
        // prefix test independent of the default locale, so "Windows 10" becomes "windows 10" and
        // matches.
        return os != null && !"".equals(os) && os.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * Starts from every suite the JVM's default SSLContext supports and drops those whose name
     * contains TLS_DHE_ or SCSV; TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 is dropped while
     * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept, because ECDHE breaks the TLS_DHE_ substring.
     */
    public static String[] getTlsCipherSuites() {
        List<String> cipherSuites = new ArrayList();

        try {
            SSLContext sslContext = SSLContext.getDefault();
            SSLParameters parameters = sslContext.getSupportedSSLParameters();
            String[] supportedCipherSuites = parameters.getCipherSuites();
            List<String> blackCipher = new ArrayList();
            blackCipher.add("TLS_DHE_");
            blackCipher.add("SCSV");

            for (String s : supportedCipherSuites) {
                if (!blackCipher.stream().anyMatch((x) -> {
                    return contains(s, x);
                })) {
                    cipherSuites.add(s);
                }
            }
        } catch (Exception e) {
            // The exception is only logged, so the returned array holds whatever was collected
            // before it, possibly nothing.
            LOGGER.error("get error while build cipher {}", e.getMessage());
        }

        return cipherSuites.toArray(new String[cipherSuites.size()]);
    }

    public static boolean contains(CharSequence seq, CharSequence searchSeq) {
        // A null on either side yields false instead of throwing.
        return seq != null && searchSeq != null ? indexOf(seq, searchSeq, 0) >= 0 : false;
    }

    /**
     * Uses the native indexOf of String, StringBuilder or StringBuffer and falls back to the
     * toString form for other CharSequence types; each returns -1 when the text is absent.
     */
    static int indexOf(CharSequence cs, CharSequence searchChar, int start) {
        if (cs instanceof String) {
            return ((String) cs).indexOf(searchChar.toString(), start);
        } else if (cs instanceof StringBuilder) {
            return ((StringBuilder) cs).indexOf(searchChar.toString(), start);
        } else {
            return cs instanceof StringBuffer ? ((StringBuffer) cs).indexOf(searchChar.toString(), start) :
                    cs.toString().indexOf(searchChar.toString(), start);
        }
    }

}
