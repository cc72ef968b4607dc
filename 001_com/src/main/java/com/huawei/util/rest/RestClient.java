/*
 * Sends GET, POST and DELETE requests that ask for JSON and returns the status, headers and body
 * as a RestResponse. The short entry points turn a read timeout in seconds into an HttpConfig. The
 * WithConfig variants build the request, add the caller's headers and hand off to
 * executeHttpMethod. That method builds a fresh client for each attempt through HttpUtils. It
 * retries with a pause only on TLS handshake failures and turns any other I/O error into
 * RestClientException.
 */
package com.huawei.util.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestClient.class);

    /**
     * The fifth handshake failure throws, so at most five attempts are made when handshakes keep
     * failing.
     */
    private static final int RETRY_TIMES = 5;

    /**
     * Pause in milliseconds after each handshake failure before the next attempt.
     */
    private static final int SLEEP_TIME = 5000;

    public static RestResponse get(String url, Map<String, String> heads, int readTimeout) {
        HttpConfig httpConfig = new HttpConfig();
        // Seconds become milliseconds, e.g. 30 gives 30000; other settings keep whatever a new
        // HttpConfig holds.
        httpConfig.setSocketTimeout(readTimeout * 1000);
        return getWithConfig(url, heads, httpConfig);
    }

    public static RestResponse post(String url, String data, Map<String, String> heads, int readTimeout) {
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.setSocketTimeout(readTimeout * 1000);
        return postWithConfig(url, data, heads, httpConfig);
    }

    public static RestResponse delete(String url, Map<String, String> heads, int readTimeout) {
        HttpConfig httpConfig = new HttpConfig();
        httpConfig.setSocketTimeout(readTimeout * 1000);
        return deleteWithConfig(url, heads, httpConfig);
    }

    public static RestResponse getWithConfig(String url, Map<String, String> heads, HttpConfig httpconfig) {
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept", "application/json");
        // Runs after Accept is set, and setHeader replaces by name, so a caller entry for Accept
        // overrides the default.
        setOtherHeaders(get, heads);
        return executeHttpMethod(get, httpconfig);
    }

    public static RestResponse postWithConfig(String url, String data, Map<String, String> heads, HttpConfig httpconfig) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-Type", "application/json");
        setOtherHeaders(post, heads);
        // StringEntity rejects a null data string.
        StringEntity entity = new StringEntity(data, ContentType.APPLICATION_JSON);
        post.setEntity(entity);

        return executeHttpMethod(post, httpconfig);
    }

    public static RestResponse deleteWithConfig(String url, Map<String, String> heads, HttpConfig httpconfig) {
        // Only DELETE passes the URL through EncodeUtil before it is parsed; GET and POST use the
        // URL as given.
        HttpDelete delete = new HttpDelete(EncodeUtil.encodeForURL(url));
        delete.setHeader("Accept", "application/json");
        setOtherHeaders(delete, heads);
        return executeHttpMethod(delete, httpconfig);
    }

    private static void setOtherHeaders(HttpUriRequest httpMethod, Map<String, String> heads) {
        // A null or empty map adds nothing.
        if (heads != null && !heads.isEmpty()) {
            Set<Map.Entry<String, String>> entries = heads.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                httpMethod.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private static RestResponse executeHttpMethod(HttpUriRequest httpMethod, HttpConfig httpconfig) {
        if (httpMethod == null || httpconfig == null) {
            String cause = "[RestClient][executeHttpMethod] Input param 'httpMethod or httpconfig' is null.";
            LOGGER.error(cause);
            throw new RestClientException(cause);
        }

        int retryTimes = 0;

        boolean success = false;

        // Read once and reused for every attempt, so the TLS trust choice stays the same across
        // retries.
        String scheme = httpMethod.getURI().getScheme();

        RestResponse restRsp = new RestResponse();
        // The counter is incremented on each check, so inside an attempt it runs from 1 to 5. The
        // first completed exchange sets success and ends the loop.
        while (retryTimes++ <= RETRY_TIMES && !success) {
            // The client and the response are both closed when each attempt ends, so every retry
            // builds a new connection pool.
            try (CloseableHttpClient client = HttpUtils.createHttpsClient(scheme, httpconfig);
                 CloseableHttpResponse response = client.execute(httpMethod)) {
                HttpEntity entity = response.getEntity();
                String responseContent = null;
                if (entity != null) {
                    // The body is decoded as UTF-8 and stays null when the response has no entity.
                    responseContent = EntityUtils.toString(entity, "UTF-8");
                }
                Header[] headers = response.getAllHeaders();
                Map<String, String> headersMap = new HashMap<String, String>();
                if (null != headers && 0 < headers.length) {
                    for (Header head : headers) {
                        // A later header with the same name overwrites an earlier one, so only its
                        // last value is kept.
                        headersMap.put(head.getName(), head.getValue());
                    }
                }

                restRsp.setHeads(headersMap);
                // Any status code, including error codes, is recorded and returned rather than
                // thrown.
                restRsp.setHttpStatusCode(response.getStatusLine().getStatusCode());
                restRsp.setBody(responseContent);

                // set success to exit loop
                success = true;
            } catch (SSLHandshakeException sslHandshakeE) {
                // Only the fifth handshake failure ends the call; earlier ones sleep and loop
                // again.
                if (retryTimes == RETRY_TIMES) {
                    String cause = "[RestClient][executeHttpMethod] Execute http method failed:"
                        + sslHandshakeE.getMessage();
                    LOGGER.error(cause);
                    throw new RestClientException(cause);
                } else {
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        LOGGER.info("Thread.sleep fail; next retry continue");
                        // Restores the interrupt flag and goes on to the next attempt.
                        Thread.currentThread().interrupt();
                    }
                }
            } // No need to use finally , because use  try resource with resource
            catch (IOException e) {
                // SSLHandshakeException is caught first above; every other I/O failure aborts at
                // once without a retry.
                String cause = "[RestClient][executeHttpMethod] Execute http method failed:" + e.getMessage();
                LOGGER.error(cause);
                throw new RestClientException(cause);
            }
        }
        return restRsp;
    }
}
