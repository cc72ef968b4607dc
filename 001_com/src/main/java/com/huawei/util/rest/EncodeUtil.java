package com.huawei.util.rest;

import java.nio.charset.StandardCharsets;

/**
 * Encoding helpers for REST calls.
 */
public class EncodeUtil {
    /**
     * RFC 3986 unreserved and reserved characters, kept as they are. '%' is not listed and is
     * handled on its own.
     */
    private static final String URI_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            + "-._~:/?#[]@!$&'()*+,;=";

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private EncodeUtil() {
    }

    /**
     * Percent-encodes, as UTF-8, every character that may not appear in a URL, and keeps the URL's
     * structure (scheme, host, path separators, query) and escapes already present. For example
     * "https://h/a b/c%20d?q=é" gives "https://h/a%20b/c%20d?q=%C3%A9".
     *
     * @param url the URL
     * @return the encoded URL, or null for null
     */
    public static String encodeForURL(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        int i = 0;
        while (i < url.length()) {
            // codePointAt keeps a surrogate pair together, so U+1F600 becomes %F0%9F%98%80.
            int codePoint = url.codePointAt(i);
            int length = Character.charCount(codePoint);
            if (codePoint < 128 && URI_CHARS.indexOf(codePoint) >= 0) {
                encoded.append((char) codePoint);
            } else if (codePoint == '%' && isEscape(url, i)) {
                encoded.append('%');
            } else {
                byte[] bytes = url.substring(i, i + length).getBytes(StandardCharsets.UTF_8);
                for (byte b : bytes) {
                    // The byte is signed, so the shift sign-extends, and & 0xF keeps one nibble.
                    // For é, byte 0xC3 gives "C3".
                    encoded.append('%').append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
                }
            }
            i += length;
        }
        return encoded.toString();
    }

    private static boolean isEscape(String url, int index) {
        // Both digits must exist: "%2" at the end gives "%252".
        return index + 2 < url.length() && isHex(url.charAt(index + 1)) && isHex(url.charAt(index + 2));
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
