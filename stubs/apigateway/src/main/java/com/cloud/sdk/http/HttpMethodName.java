/* Stand-in for the API gateway SDK enum HttpMethodName: only the methods this project sends. */
package com.cloud.sdk.http;

/**
 * HTTP methods of a gateway request.
 */
public enum HttpMethodName {
    GET,
    POST,
    DELETE
}
