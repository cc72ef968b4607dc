/* Stand-in for the Kettle interface org.pentaho.di.core.logging.LoggingObjectInterface: only the members this project and the stand-in's log channel call. */
package org.pentaho.di.core.logging;

/**
 * Something that logs under its own name, such as a step.
 */
public interface LoggingObjectInterface {
    /**
     * Name shown at the start of this object's log lines.
     */
    String getObjectName();
}
