/* Stand-in for the Kettle class org.pentaho.di.core.exception.KettleStepException: only the constructors this project calls. */
package org.pentaho.di.core.exception;

/**
 * A step could not do its work on a row.
 */
public class KettleStepException extends KettleException {
    private static final long serialVersionUID = 1L;

    public KettleStepException(String message) {
        super(message);
    }

    public KettleStepException(Throwable cause) {
        super(cause);
    }

    public KettleStepException(String message, Throwable cause) {
        super(message, cause);
    }
}
