/* Stand-in for the outside sqoop class org.apache.sqoop.common.SqoopException: only the members this project calls. */
package org.apache.sqoop.common;

import org.apache.sqoop.error.code.CoreError;

/**
 * Unchecked error carrying an error code; the message is "CODE:code message - extra information".
 */
public class SqoopException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final CoreError errorCode;

    public SqoopException(CoreError errorCode, String extraInfo) {
        super(errorCode.getCode() + ":" + errorCode.getMessage() + " - " + extraInfo);
        this.errorCode = errorCode;
    }

    public CoreError getErrorCode() {
        return errorCode;
    }
}
