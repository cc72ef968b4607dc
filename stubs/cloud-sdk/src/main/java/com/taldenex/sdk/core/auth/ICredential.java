/* Stand-in for the cloud SDK interface ICredential: only what this project uses. */
package com.taldenex.sdk.core.auth;

/**
 * What a client authenticates its calls with.
 */
public interface ICredential {
}
