/*
 * Pairs each module with a fixed client section name.
 */
package com.huawei.gds.kafka.common.enums;

public enum ModuleEnum {
    STORM("StormClient"),
    KAFKA("KafkaClient"),
    ZOOKEEPER("Client");

    private String name;

    ModuleEnum(String name) {
        this.name = name;
    }

    public String getModuleName() {
        return this.name;
    }
}
