/* Stand-in for the Kettle class org.pentaho.di.core.exception.KettleException: only the constructors this project calls. */
package org.pentaho.di.core.exception;

/**
 * Base of the checked errors Kettle code throws.
 */
public class KettleException extends Exception {
    private static final long serialVersionUID = 1L;

    public KettleException(String message) {
        super(message);
    }

    public KettleException(Throwable cause) {
        super(cause);
    }

    public KettleException(String message, Throwable cause) {
        super(message, cause);
    }
}
