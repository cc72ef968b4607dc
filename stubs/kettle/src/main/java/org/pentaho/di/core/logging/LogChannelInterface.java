/* Stand-in for the Kettle interface org.pentaho.di.core.logging.LogChannelInterface: only the members this project calls. */
package org.pentaho.di.core.logging;

/**
 * Log of one object; basic, detailed, debug and row level are ever finer levels.
 */
public interface LogChannelInterface {
    void logBasic(String message);

    void logDetailed(String message);

    void logRowlevel(String message);

    void logError(String message);

    void logError(String message, Throwable error);

    boolean isBasic();

    boolean isDetailed();

    boolean isDebug();

    boolean isRowLevel();
}
