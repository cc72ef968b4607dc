package com.taldenex.cdm.stream;

import com.taldenex.cdm.stream.source.EventSource;
import com.taldenex.cdm.stream.source.EventSourceFactory;

import io.netty.util.internal.ThrowableUtil;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one pipeline per topic partition from a configured applier.
 */
public class PipelineFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(PipelineFactory.class);
    /**
     * Created eagerly. The factory holds no state of its own.
     */
    private static final PipelineFactory INSTANCE = new PipelineFactory();

    private PipelineFactory() {
    }

    public static PipelineFactory instance() {
        return INSTANCE;
    }

    /**
     * Creates the event source named by the applier configuration ("source.event.type",
     * "interest.topic", "interest.partition") and the pipeline around it. The source connects to
     * Kafka and seeks its start offset here, so the pipeline is ready to poll when started.
     *
     * @param applier an applier whose config has been set
     * @return the pipeline, or null if the source could not be created
     */
    public Pipeline create(Applier applier) {
        Configuration config = applier.getConfig();
        // Without a config neither the source nor the pipeline name can be built.
        if (config == null) {
            LOGGER.error("create pipeline failed: the applier has no configuration.");
            return null;
        }
        // The name is built before the source, so a failure log can still name the pipeline.
        String name = Pipeline.pipelineName(config.get("interest.topic"), config.get("interest.partition"));
        EventSource eventSource = null;
        try {
            eventSource = EventSourceFactory.create(config);
            return new Pipeline(name, applier, eventSource);
        } catch (Throwable throwable) {
            LOGGER.error("create pipeline {} failed caused by {}", name, ThrowableUtil.stackTraceToString(throwable));
            // The source may already be connected when the Pipeline constructor fails, e.g. on the
            // audit directory, so it is stopped to release it.
            if (eventSource != null) {
                eventSource.stop();
            }
            return null;
        }
    }
}
