/*
 * Maps each Kafka flavour to its text identifier and finds the constant for a given identifier.
 */
package com.huawei.gds.kafka.common.enums;

public enum KafkaTypeEnum {
    MRS_KAFKA("mrs-kafka"),
    IOT_KAFKA("iot-kafka"),
    DMS_KAFKA("dms-kafka"),
    DEFAULT_KAFKA("default-kafka");

    private final String type;

    KafkaTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    /**
     * The match is exact and case-sensitive, and it returns null when no constant matches,
     * including for null input.
     */
    public static KafkaTypeEnum getKafkaType(String type) {
        for (KafkaTypeEnum kafkaTypeEnum : values()) {
            if (kafkaTypeEnum.getType().equals(type)) {
                return kafkaTypeEnum;
            }
        }
        return null;
    }
}
