/*
 * Sends an Apache HttpClient request and collects its status, headers and body into a
 * RestResponse. execute turns a read timeout in seconds into an HttpConfig, executeWithConfig
 * copies the caller's headers onto the request, and executeHttpMethod gets a client for the URI's
 * scheme, runs the request and closes both the client and the response. Any HTTP status, error
 * codes included, is handed back without inspection, so callers must check it.
 */
package com.huawei.dws.pbq.api.util;

import com.huawei.dws.pbq.api.exception.DwsApiException;
import com.huawei.dws.pbq.api.response.RestResponse;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestClient.class);

    /**
     * Caps the request loop in executeHttpMethod.
     */
    private static final int RETRY_TIMES = 1;

    public static RestResponse execute(HttpRequestBase requestBase,
                                       Map<String, String> heads, int readTimeout)
            throws DwsApiException, IOException {
        HttpConfig httpConfig = new HttpConfig();

        // Zero or a negative value keeps HttpConfig's default socket timeout. Otherwise seconds
        // become milliseconds, e.g. 30 becomes 30000.
        if (readTimeout > 0) {
            httpConfig.setSocketTimeout(readTimeout * 1000);
        }
        return executeWithConfig(requestBase, heads, httpConfig);
    }

    public static RestResponse executeWithConfig(HttpRequestBase requestBase,
                                                 Map<String, String> heads, HttpConfig httpconfig)
            throws DwsApiException, IOException {
        setOtherHeaders(requestBase, heads);
        return executeHttpMethod(requestBase, httpconfig);
    }


    private static void setOtherHeaders(HttpUriRequest httpMethod,
                                        Map<String, String> heads) {
        // setHeader replaces any header of the same name already on the request, so the caller's
        // values win. A null or empty map leaves the request unchanged.
        if (heads != null && !heads.isEmpty()) {
            Set<Map.Entry<String, String>> entries = heads.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                httpMethod.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    private static RestResponse executeHttpMethod(HttpUriRequest httpMethod,
                                                  HttpConfig httpconfig) throws DwsApiException, IOException {
        int retryTimes = 0;
        // Checked before the loop so that a missing request or config fails as DwsApiException
        // rather than deeper inside the client.
        if (httpMethod == null || httpconfig == null) {
            String cause = "[RestClient][executeHttpMethod] Input param 'httpMethod or httpconfig' is null.";
            LOGGER.error(cause);
            throw new DwsApiException(cause);
        }

        URI uri = httpMethod.getURI();

        String scheme = uri.getScheme();
        RestResponse restRsp = new RestResponse();

        // Pre-increment makes the first check 1 <= 1 and the second 2 <= 1, so the body runs once.
        // An IOException is rethrown rather than retried, so the request is sent at most one time.
        while (++retryTimes <= RETRY_TIMES) {
            try {
                try (CloseableHttpClient client = HttpUtils.createHttpsClient(scheme, httpconfig);
                     CloseableHttpResponse response = client.execute(httpMethod)) {
                    HttpEntity entity = response.getEntity();
                    // Stays null when the response has no entity, so callers must accept a null
                    // body.
                    String responseContent = null;
                    if (entity != null) {
                        responseContent = EntityUtils.toString(entity, "UTF-8");
                    }

                    Header[] headers = response.getAllHeaders();
                    Map<String, String> headersMap = new HashMap<>();

                    // Headers are keyed by name in a HashMap, so a header repeated in the response
                    // keeps only its last value.
                    if (headers != null && headers.length > 0) {
                        for (Header header : headers) {
                            headersMap.put(header.getName(), header.getValue());
                        }
                    }
                    restRsp.setHeads(headersMap);

                    restRsp.setHttpStatusCode(response.getStatusLine().getStatusCode());
                    restRsp.setBody(responseContent);
                }
            } catch (IOException e) {
                String cause = "[RestClient][executeHttpMethod] Execute http method failed:" + e.getMessage();
                LOGGER.error(cause);
                // The original exception propagates after logging and ends the loop at once.
                throw e;
            }
        }
        return restRsp;
    }


}
