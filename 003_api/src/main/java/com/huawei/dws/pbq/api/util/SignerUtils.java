package com.huawei.dws.pbq.api.util;

import com.cloud.apigateway.sdk.utils.Request;
import com.cloud.sdk.http.HttpMethodName;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * Signs requests with ak/sk and turns them into httpclient requests.<br>
 * The signature is the hex HMAC-SHA256, keyed with the secret key, of
 * {@code HMAC-SHA256 \n date \n hex(sha256(canonical request))}. The canonical request holds, one per
 * line: the method, the raw path, the query sorted by name (names and values URL-encoded), each signed
 * header as {@code name:value} (lower-case names, sorted), the signed header names joined by ";", and
 * the hex SHA-256 of the body. All headers of the request are signed, with host and X-Date.
 */
public class SignerUtils {
    /**
     * Used both as the first line of the string to sign and as the prefix of the Authorization
     * header, so the two must stay equal.
     */
    private static final String ALGORITHM = "HMAC-SHA256";

    private static final String DATE_HEADER = "X-Date";

    /**
     * UTC, basic form. The same string is sent as X-Date and signed, so it is formatted only once
     * per request.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    /**
     * Builds the request, adds the request's headers, a Host and an X-Date header, and an
     * Authorization header naming the key, the signed headers and the signature.
     *
     * @param request method, url, headers, body, key and secret
     * @return the signed httpclient request
     * @throws GeneralSecurityException when HMAC-SHA256 or SHA-256 is not available
     */
    public HttpRequestBase sign(Request request) throws GeneralSecurityException {
        URI uri = URI.create(request.getUrl());
        String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        String date = ZonedDateTime.now(ZoneOffset.UTC).format(DATE_FORMAT);
        // The TreeMap keeps the lower-cased names sorted. That order is both the canonical header
        // order and the SignedHeaders list. Values are trimmed only here.
        Map<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            signed.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().trim());
        }
        // Put after the request's own headers, so a same-named header from the request is replaced
        // in the signature by the computed host and date.
        signed.put("host", host);
        signed.put(DATE_HEADER.toLowerCase(Locale.ROOT), date);
        String signedHeaders = String.join(";", signed.keySet());

        StringBuilder canonical = new StringBuilder();
        String path = uri.getRawPath();
        canonical.append(request.getMethod()).append('\n')
                .append(path == null || path.isEmpty() ? "/" : path).append('\n')
                .append(canonicalQuery(uri.getRawQuery())).append('\n');
        for (Map.Entry<String, String> header : signed.entrySet()) {
            canonical.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        // A null body is hashed as the empty string, the same as "".
        String body = request.getBody() == null ? "" : request.getBody();
        canonical.append(signedHeaders).append('\n').append(hex(sha256(body)));
        String stringToSign = ALGORITHM + "\n" + date + "\n" + hex(sha256(canonical.toString()));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(request.getSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = hex(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));

        HttpRequestBase httpRequest = createRequest(request.getUrl(), null, request.getBody(),
                HttpMethodName.valueOf(request.getMethod()));
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            httpRequest.addHeader(header.getKey(), header.getValue());
        }
        httpRequest.addHeader("Host", host);
        httpRequest.addHeader(DATE_HEADER, date);
        // Authorization is added last and is itself not among the signed headers.
        httpRequest.addHeader("Authorization",
                ALGORITHM + " Access=" + request.getKey() + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
        return httpRequest;
    }

    /**
     * Builds an unsigned request.
     *
     * @param url full url
     * @param header a header to add, or null
     * @param body sent as UTF-8 by POST when not null; GET and DELETE send no body
     * @param method http method
     * @return the httpclient request
     */
    public static HttpRequestBase createRequest(String url, Header header, String body, HttpMethodName method) {
        HttpRequestBase request;
        switch (method) {
            case GET:
                request = new HttpGet(url);
                break;
            case POST:
                request = new HttpPost(url);
                break;
            case DELETE:
                request = new HttpDelete(url);
                break;
            default:
                // Only GET, POST and DELETE are built; any other method throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("unsupported method " + method);
        }
        // Only POST has an entity, so a body given with GET or DELETE is not sent.
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }
        if (header != null) {
            request.addHeader(header);
        }
        return request;
    }

    /**
     * Each name and value is decoded and then re-encoded, so differently encoded forms of the same
     * query sign alike. A pair without "=" gets an empty value: "b=1&a" gives "a=&b=1". Whole
     * "name=value" strings are sorted, so repeated names end up ordered by value.
     */
    private static String canonicalQuery(String rawQuery) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        List<String> pairs = new ArrayList<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.add(encode(decode(name)) + "=" + encode(decode(value)));
        }
        Collections.sort(pairs);
        return String.join("&", pairs);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes a space as "+". Spaces are signed as "%20"; a literal "+" was
            // already encoded as "%2B" and is untouched.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lower-case digits per byte. The 0xf masks drop the sign extension of negative
            // bytes; for example, byte -1 gives "ff".
            text.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return text.toString();
    }
}
