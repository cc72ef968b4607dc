/* Stand-in for the Kettle interface org.pentaho.di.core.logging.LogChannelInterfaceFactory: only the members this project calls. */
package org.pentaho.di.core.logging;

/**
 * Makes the log channel of an object.
 */
public interface LogChannelInterfaceFactory {
    LogChannelInterface create(Object subject);
}
