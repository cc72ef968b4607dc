package com.huawei.util.rest;

/**
 * Unchecked failure of a REST call: bad input, an unusable scheme or TLS setup, or an I/O error.
 */
public class RestClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept, and no cause is chained.
     */
    public RestClientException(String message) {
        super(message);
    }
}
