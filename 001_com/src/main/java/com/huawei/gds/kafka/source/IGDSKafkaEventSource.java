package com.huawei.gds.kafka.source;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * A user-supplied source for the "custom" event type, named by the source-class option. The class
 * needs a public no-argument constructor. It names the Kafka deserializers of its records and
 * turns each record into a CDCRecord.
 */
public interface IGDSKafkaEventSource {
    /**
     * Class name of the Kafka key deserializer.
     *
     * @return a class implementing org.apache.kafka.common.serialization.Deserializer
     */
    String getKeyDeserializer();

    /**
     * Class name of the Kafka value deserializer.
     *
     * @return a class implementing org.apache.kafka.common.serialization.Deserializer
     */
    String getValueDeserializer();

    /**
     * Converts one record, as the deserializers above gave it.
     *
     * @param record the Kafka record
     * @return the change record; its pos should be the record offset
     */
    CDCRecord convert(ConsumerRecord<?, ?> record);
}
