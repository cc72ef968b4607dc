/* Stand-in for the outside sqoop enum org.apache.sqoop.error.code.CoreError: only the members this project calls. */
package org.apache.sqoop.error.code;

/**
 * Error codes of the core.
 */
public enum CoreError {
    /**
     * A record could not be processed or written to its destination.
     */
    CORE_0099("Data processing failed");

    private final String message;

    CoreError(String message) {
        this.message = message;
    }

    public String getCode() {
        return name();
    }

    public String getMessage() {
        return message;
    }
}
