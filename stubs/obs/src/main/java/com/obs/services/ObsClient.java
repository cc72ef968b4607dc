/* Stand-in for the object store client class ObsClient: only the members this project calls.
   It talks HTTP, path style (endpoint/bucket/key), to the object store of the local query service. */
package com.obs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obs.services.exception.ObsException;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ListObjectsRequest;
import com.obs.services.model.ObjectListing;
import com.obs.services.model.ObsObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Object store client. Each call is one HTTP request signed with the access key and secret key:
 * header {@code x-obs-date}, header {@code x-obs-security-token} when a security token is given, and
 * {@code Authorization: OBS <ak>:<signature>}, where the signature is the Base64 HMAC-SHA256, keyed
 * with the secret key, of {@code METHOD \n date \n security token (or empty) \n /bucket/key}.
 */
public class ObsClient implements Closeable {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private static final int CONNECT_TIMEOUT = 10_000;

    private static final int READ_TIMEOUT = 60_000;

    private final String accessKey;

    private final String secretKey;

    private final String securityToken;

    private final String endpoint;

    private boolean closed;

    public ObsClient(String accessKey, String secretKey, String endPoint) {
        this(accessKey, secretKey, null, endPoint);
    }

    public ObsClient(String accessKey, String secretKey, String securityToken, String endPoint) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.securityToken = securityToken;
        String base = endPoint.contains("://") ? endPoint : "https://" + endPoint;
        this.endpoint = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public ObjectListing listObjects(ListObjectsRequest request) throws ObsException {
        StringBuilder query = new StringBuilder();
        if (request.getPrefix() != null) {
            query.append("prefix=").append(encode(request.getPrefix()));
        }
        if (request.getDelimiter() != null) {
            query.append(query.length() > 0 ? "&" : "").append("delimiter=").append(encode(request.getDelimiter()));
        }
        byte[] answer = call(request.getBucketName(), "", query.toString());
        try {
            // The listing is read as JSON with an "objects" array of "key" entries, whereas the
            // real service answers with an XML listing; the stub also handles neither markers nor
            // truncated pages.
            JsonNode listing = MAPPER.readTree(answer);
            List<ObsObject> objects = new ArrayList<>();
            for (JsonNode node : listing.path("objects")) {
                ObsObject object = new ObsObject();
                object.setObjectKey(node.path("key").asText());
                objects.add(object);
            }
            return new ObjectListing(objects);
        } catch (IOException e) {
            throw new ObsException("unreadable listing of bucket " + request.getBucketName(), e);
        }
    }

    public ObsObject getObject(GetObjectRequest request) throws ObsException {
        byte[] content = call(request.getBucketName(), request.getObjectKey(), "");
        ObsObject object = new ObsObject();
        object.setObjectKey(request.getObjectKey());
        // The whole body is read into memory before it is returned, whereas the real client hands
        // back a stream on the open response, which the caller must close.
        object.setObjectContent(new ByteArrayInputStream(content));
        return object;
    }

    /**
     * No connection stays open between calls; after close the client refuses further calls.
     */
    @Override
    public void close() throws IOException {
        closed = true;
    }

    private byte[] call(String bucketName, String objectKey, String query) {
        if (closed) {
            throw new ObsException("the client is closed");
        }
        // Requests always use path style (endpoint/bucket/key), while the real client by default
        // puts the bucket in the host name.
        StringBuilder path = new StringBuilder("/").append(encode(bucketName)).append('/');
        String[] segments = objectKey.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            path.append(i > 0 ? "/" : "").append(encode(segments[i]));
        }
        String date = ZonedDateTime.now(ZoneOffset.UTC).format(DATE_FORMAT);
        // The real client signs with HMAC-SHA1 over the verb, Content-MD5, Content-Type, date,
        // canonical x-obs headers and resource, not with HMAC-SHA256 over this string.
        String toSign = "GET\n" + date + "\n" + (securityToken == null ? "" : securityToken) + "\n/"
                + bucketName + "/" + objectKey;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(endpoint + path + (query.isEmpty() ? "" : "?" + query));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("x-obs-date", date);
            if (securityToken != null) {
                connection.setRequestProperty("x-obs-security-token", securityToken);
            }
            connection.setRequestProperty("Authorization", "OBS " + accessKey + ":" + sign(toSign));
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new ObsException("object store answered " + status + " for " + bucketName + "/" + objectKey
                        + ": " + new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8));
            }
            return readAll(connection.getInputStream());
        } catch (IOException e) {
            throw new ObsException("object store call failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String sign(String toSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new ObsException("cannot sign the request", e);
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

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
