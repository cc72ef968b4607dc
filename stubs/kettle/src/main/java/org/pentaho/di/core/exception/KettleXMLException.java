/* Stand-in for the Kettle class org.pentaho.di.core.exception.KettleXMLException: only the constructors this project calls. */
package org.pentaho.di.core.exception;

/**
 * Step settings could not be read from XML.
 */
public class KettleXMLException extends KettleException {
    private static final long serialVersionUID = 1L;

    public KettleXMLException(String message) {
        super(message);
    }

    public KettleXMLException(Throwable cause) {
        super(cause);
    }

    public KettleXMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
