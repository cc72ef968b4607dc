package com.huawei.gds.kafka.server.http;

/**
 * Raised when a service fails to answer a request; the handler answers 417 with its message.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, so its stack trace is not lost.
     */
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
