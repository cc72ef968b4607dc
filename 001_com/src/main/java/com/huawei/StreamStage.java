package com.huawei;

/**
 * Test stages of the streaming server, the values of app.stream.stage. Outside DEFAULT a batch
 * stops early: POLL after polling Kafka, CACHE after caching the records, READY just before the
 * data moves from the temporary tables to the target tables.
 */
public enum StreamStage {
    DEFAULT("default"),
    POLL("poll"),
    CACHE("cache"),
    READY("ready");

    private final String stage;

    StreamStage(String stage) {
        this.stage = stage;
    }

    public String getStage() {
        return this.stage;
    }

    /**
     * Finds the stage by its value, ignoring case.
     *
     * @param stage value such as "poll"
     * @return the stage, or null when no stage has this value
     */
    public static StreamStage getStreamStage(String stage) {
        for (StreamStage streamStage : values()) {
            // A null stage matches nothing, because equalsIgnoreCase is false for null, so null
            // comes back as for any unknown value.
            if (streamStage.getStage().equalsIgnoreCase(stage)) {
                return streamStage;
            }
        }
        return null;
    }
}
