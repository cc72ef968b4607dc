package com.taldenex.cdm.stream.source;

import com.huawei.gds.kafka.source.IGDSKafkaEventSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the user class behind the "custom" event type.
 */
public class SourceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(SourceManager.class);

    private SourceManager() {
    }

    /**
     * Loads the named class and creates it through its public no-argument constructor. Each call
     * gives a new instance, so pipelines never share one.
     *
     * @param className fully qualified name of a class implementing IGDSKafkaEventSource
     * @return the source, or null when the class is missing, of another type or cannot be created
     */
    public static IGDSKafkaEventSource getSource(String className) {
        // A blank name is logged and gives null, like every other failure here.
        if (StringUtils.isBlank(className)) {
            LOGGER.error("no source class given for the custom event type.");
            return null;
        }
        // The context loader comes first so classes from the thread's loader are found. The
        // class's own loader is the fallback.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = SourceManager.class.getClassLoader();
        }
        try {
            // True runs the class's static initializers here. Their errors are caught as
            // LinkageError.
            Class<?> clazz = Class.forName(className.trim(), true, loader);
            // The type is checked before construction, so a wrong class is never instantiated.
            if (!IGDSKafkaEventSource.class.isAssignableFrom(clazz)) {
                LOGGER.error("source class {} does not implement {}.", className,
                    IGDSKafkaEventSource.class.getName());
                return null;
            }
            // A non-public constructor fails with IllegalAccessException. An exception thrown
            // inside it arrives as InvocationTargetException; both are caught below.
            IGDSKafkaEventSource source = (IGDSKafkaEventSource) clazz.getDeclaredConstructor().newInstance();
            LOGGER.info("loaded custom source class {}.", className);
            return source;
        } catch (ReflectiveOperationException | LinkageError e) {
            LOGGER.error("load source class {} failed.", className, e);
            return null;
        }
    }
}
