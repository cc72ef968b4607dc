/*
 * Generic Kafka source that always subscribes by partition and hands both deserializer names and
 * record conversion to the inherited gdsKafkaEventSource. It only wraps each converted CDCRecord
 * in a StreamEvent whose sequence is the record's offset.
 */
package com.taldenex.cdm.stream.cdc;

import com.huawei.gds.kafka.source.CDCRecord;
import com.taldenex.cdm.stream.StreamEvent;
import com.taldenex.cdm.stream.source.KafkaSource;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;

public class KafkaCustomEventSource<K, V> extends KafkaSource<K, V> {

    public KafkaCustomEventSource(Configuration config) {
        super(config);
    }

    @Override
    public void subscribe() {
        subscribePartition();
    }

    public String getKeyDeserializer() {
        return gdsKafkaEventSource.getKeyDeserializer();
    }

    public String getValueDeserializer() {
        return gdsKafkaEventSource.getValueDeserializer();
    }

    @Override
    protected StreamEvent convert(ConsumerRecord<K, V> record) {
        StreamEvent streamEvent = new StreamEvent();
        streamEvent.setSequence(String.valueOf(record.offset()));
        // No null checks happen here: whatever the converter returns goes straight into the event.
        CDCRecord cdcRecord = gdsKafkaEventSource.convert(record);
        streamEvent.setSource(cdcRecord);
        return streamEvent;
    }
}
