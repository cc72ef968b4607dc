/* Stand-in for the Kettle class org.pentaho.di.core.logging.LogChannel: a log channel written through slf4j. */
package org.pentaho.di.core.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log channel of one subject. Kettle's levels map to slf4j's: basic to info, detailed and debug to
 * debug, row level to trace, error to error. Each line starts with the subject's name.
 */
public class LogChannel implements LogChannelInterface {
    private final Logger logger;
    private final String prefix;

    public LogChannel(Object subject) {
        this.logger = LoggerFactory.getLogger(subject == null ? LogChannel.class : subject.getClass());
        String name = subject instanceof LoggingObjectInterface
                ? ((LoggingObjectInterface) subject).getObjectName() : null;
        this.prefix = name == null ? "" : name + " - ";
    }

    @Override
    public void logBasic(String message) {
        logger.info(prefix + message);
    }

    @Override
    public void logDetailed(String message) {
        logger.debug(prefix + message);
    }

    @Override
    public void logRowlevel(String message) {
        logger.trace(prefix + message);
    }

    @Override
    public void logError(String message) {
        logger.error(prefix + message);
    }

    @Override
    public void logError(String message, Throwable error) {
        logger.error(prefix + message, error);
    }

    @Override
    public boolean isBasic() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isDetailed() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isDebug() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isRowLevel() {
        return logger.isTraceEnabled();
    }
}
