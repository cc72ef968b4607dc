/* Stand-in for the REST query service (no such service can be had here): its key store, token exchange and
   request signature checks. */
package stubs.queryservice;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One permanent key pair and one accepted token, from the settings, plus the temporary keys handed out for
 * that token.
 * <p>
 * API requests carry either {@code X-Auth-Token} or a signature: {@code Authorization: HMAC-SHA256
 * Access=<ak>, SignedHeaders=<h1;h2>, Signature=<hex>} with an {@code X-Date} header
 * ({@code yyyyMMdd'T'HHmmss'Z'}). The signature is the hex HMAC-SHA256, keyed with the secret key, of
 * {@code HMAC-SHA256 \n date \n hex(sha256(canonical request))}; the canonical request is method, raw path,
 * the query sorted by name (names and values URL-encoded), each signed header as {@code name:value}, the
 * signed header names, and the hex SHA-256 of the body, one per line. Temporary keys also need their
 * {@code X-Security-Token}.
 * <p>
 * Object store requests carry {@code Authorization: OBS <ak>:<signature>}, {@code x-obs-date} and, for
 * temporary keys, {@code x-obs-security-token}; the signature is the Base64 HMAC-SHA256 of
 * {@code METHOD \n date \n security token (or empty) \n /bucket/key}.
 */
final class Credentials {
    static final String ALGORITHM = "HMAC-SHA256";

    private static final Duration TEMPORARY_KEY_LIFETIME = Duration.ofMinutes(15);

    private static final Duration CLOCK_SKEW = Duration.ofMinutes(15);

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private static final char[] KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private final String accessKey;

    private final String secretKey;

    private final String token;

    private final Map<String, TemporaryKey> temporaryKeys = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();

    Credentials(String accessKey, String secretKey, String token) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.token = token;
    }

    boolean isValidToken(String candidate) {
        return candidate != null && MessageDigest.isEqual(
                candidate.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hands out a new temporary key pair with its security token, answered as the sign-in service's credential.
     */
    Map<String, Object> issueTemporaryKey() {
        TemporaryKey key = new TemporaryKey(randomText(20), randomText(40),
                Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(48)),
                Instant.now().plus(TEMPORARY_KEY_LIFETIME));
        temporaryKeys.put(key.access, key);
        Map<String, Object> credential = new LinkedHashMap<>();
        credential.put("access", key.access);
        credential.put("secret", key.secret);
        credential.put("securitytoken", key.securityToken);
        credential.put("expires_at", key.expiresAt.toString());
        return credential;
    }

    /**
     * @return null when the API request is authentic, else the reason it is refused
     */
    String checkApiRequest(HttpExchange exchange, byte[] body) {
        Headers headers = exchange.getRequestHeaders();
        String authorization = headers.getFirst("Authorization");
        if (authorization == null) {
            return isValidToken(headers.getFirst("X-Auth-Token")) ? null : "no valid token or signature";
        }
        if (!authorization.startsWith(ALGORITHM + " ")) {
            return "unknown signature algorithm";
        }
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : authorization.substring(ALGORITHM.length() + 1).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                parts.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        String secret = secretFor(parts.get("Access"), headers.getFirst("X-Security-Token"));
        if (secret == null) {
            return "unknown access key, or a temporary key without its security token";
        }
        String signedHeaders = parts.get("SignedHeaders");
        List<String> names = signedHeaders == null ? Collections.<String>emptyList()
                : Arrays.asList(signedHeaders.split(";"));
        if (!names.contains("host") || !names.contains("x-date")) {
            return "host and x-date must be signed";
        }
        String date = headers.getFirst("X-Date");
        if (!isRecent(date)) {
            return "missing or stale X-Date";
        }
        StringBuilder canonical = new StringBuilder();
        canonical.append(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestURI().getRawPath()).append('\n')
                .append(canonicalQuery(exchange.getRequestURI().getRawQuery())).append('\n');
        for (String name : names) {
            String value = headers.getFirst(name);
            canonical.append(name).append(':').append(value == null ? "" : value.trim()).append('\n');
        }
        canonical.append(signedHeaders).append('\n').append(hex(sha256(body)));
        String toSign = ALGORITHM + "\n" + date + "\n" + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        String expected = hex(hmac(secret, toSign));
        String given = parts.get("Signature");
        return given != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8)) ? null : "signature does not match";
    }

    /**
     * @param resource {@code /bucket/key}, the key empty for a listing
     * @return null when the object store request is authentic, else the reason it is refused
     */
    String checkObjectRequest(HttpExchange exchange, String resource) {
        Headers headers = exchange.getRequestHeaders();
        String authorization = headers.getFirst("Authorization");
        int colon = authorization == null ? -1 : authorization.lastIndexOf(':');
        if (colon < 0 || !authorization.startsWith("OBS ")) {
            return "no signature";
        }
        String securityToken = headers.getFirst("x-obs-security-token");
        String secret = secretFor(authorization.substring(4, colon), securityToken);
        if (secret == null) {
            return "unknown access key, or a temporary key without its security token";
        }
        String date = headers.getFirst("x-obs-date");
        if (!isRecent(date)) {
            return "missing or stale x-obs-date";
        }
        String toSign = exchange.getRequestMethod() + "\n" + date + "\n" + (securityToken == null ? "" : securityToken)
                + "\n" + resource;
        byte[] expected = Base64.getEncoder().encode(hmac(secret, toSign));
        return MessageDigest.isEqual(expected, authorization.substring(colon + 1).getBytes(StandardCharsets.UTF_8))
                ? null : "signature does not match";
    }

    /**
     * Query parameters sorted by name then value, names and values URL-encoded with %20 for spaces.
     */
    static String canonicalQuery(String rawQuery) {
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

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String secretFor(String access, String securityToken) {
        if (accessKey.equals(access)) {
            return secretKey;
        }
        TemporaryKey key = access == null ? null : temporaryKeys.get(access);
        if (key == null) {
            return null;
        }
        if (Instant.now().isAfter(key.expiresAt)) {
            temporaryKeys.remove(access);
            return null;
        }
        return key.securityToken.equals(securityToken) ? key.secret : null;
    }

    private static boolean isRecent(String date) {
        if (date == null) {
            return false;
        }
        try {
            Instant at = LocalDateTime.parse(date, DATE_FORMAT).toInstant(ZoneOffset.UTC);
            return Duration.between(at, Instant.now()).abs().compareTo(CLOCK_SKEW) <= 0;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return text.toString();
    }

    private String randomText(int length) {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            text.append(KEY_CHARS[random.nextInt(KEY_CHARS.length)]);
        }
        return text.toString();
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static final class TemporaryKey {
        private final String access;

        private final String secret;

        private final String securityToken;

        private final Instant expiresAt;

        private TemporaryKey(String access, String secret, String securityToken, Instant expiresAt) {
            this.access = access;
            this.secret = secret;
            this.securityToken = securityToken;
            this.expiresAt = expiresAt;
        }
    }
}
