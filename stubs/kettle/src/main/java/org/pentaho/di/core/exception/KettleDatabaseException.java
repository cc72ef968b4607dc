/* Stand-in for the Kettle class org.pentaho.di.core.exception.KettleDatabaseException: only the constructors this project calls. */
package org.pentaho.di.core.exception;

/**
 * A database call failed.
 */
public class KettleDatabaseException extends KettleException {
    private static final long serialVersionUID = 1L;

    public KettleDatabaseException(String message) {
        super(message);
    }

    public KettleDatabaseException(Throwable cause) {
        super(cause);
    }

    public KettleDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
