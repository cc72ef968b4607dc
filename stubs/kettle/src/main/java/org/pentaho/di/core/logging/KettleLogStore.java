/* Stand-in for the Kettle class org.pentaho.di.core.logging.KettleLogStore: only the members this project calls. */
package org.pentaho.di.core.logging;

/**
 * Entry point to Kettle logging.
 */
public final class KettleLogStore {
    private static final LogChannelInterfaceFactory FACTORY = LogChannel::new;

    private KettleLogStore() {
    }

    public static LogChannelInterfaceFactory getLogChannelInterfaceFactory() {
        return FACTORY;
    }
}
