/* Stand-in for the object store client class ObsException: only the members this project calls. */
package com.obs.services.exception;

/**
 * Unchecked failure of an object store call: an error answer or a failed connection.
 */
public class ObsException extends RuntimeException {
    public ObsException(String message) {
        super(message);
    }

    public ObsException(String message, Throwable cause) {
        super(message, cause);
    }
}
