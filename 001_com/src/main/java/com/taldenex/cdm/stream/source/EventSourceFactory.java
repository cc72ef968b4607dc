/*
 * Chooses the event source implementation from the source.event.type setting. For each built-in
 * category it first writes the Kafka key and value deserializer class names into the caller's own
 * Configuration object. Keys are always decoded as strings, and the value deserializer is what
 * separates categories: Avro into Record for "drs.cdc" and "cdc.drs.avro", plain strings for the
 * JSON families, and per-topic Avro schemas for "ogg.avro.op". The "custom" category leaves the
 * deserializer settings untouched.
 */
package com.taldenex.cdm.stream.source;

import com.taldenex.cdm.stream.cdc.KafkaCDCJsonEventSource;
import com.taldenex.cdm.stream.cdc.KafkaCustomEventSource;
import com.taldenex.cdm.stream.cdc.KafkaDrsCDCEventSource;
import com.taldenex.cdm.stream.cdc.KafkaDrsCDCJsonEventSource;
import com.taldenex.cdm.stream.cdc.KafkaJsonUni2Multi;
import com.taldenex.cdm.stream.cdc.KafkaOggAvroEventSource;
import com.taldenex.cdm.stream.cdc.drs.AvroDeserializer;
import com.taldenex.cdm.stream.cdc.drs.CDCDrsAvroDeserializer;
import com.taldenex.cdm.stream.cdc.drs.OggAvroDeserializer;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSourceFactory {

    /**
     * LOGGER
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EventSourceFactory.class);

    /**
     * create
     *
     * @param config event source config
     * @return EventSource
     */
    public static EventSource create(Configuration config) {
        // source.type is read only so it can appear in the error log for an unknown category.
        String type = config.get("source.type");
        String eventCategory = config.get("source.event.type");
        // A String switch on a null value throws NullPointerException, so a missing
        // source.event.type fails here instead of reaching the default branch.
        switch (eventCategory) {
            // "drs.cdc" expects single-object encoded Avro, while "cdc.drs.avro" below expects
            // bare Avro datums; both feed the same KafkaDrsCDCEventSource.
            case "drs.cdc":
                config.set("kafka.key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                config.set("kafka.value.deserializer", AvroDeserializer.class.getName());
                return new KafkaDrsCDCEventSource(config);
            case "cdc.drs.avro":
                config.set("kafka.key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                config.set("kafka.value.deserializer", CDCDrsAvroDeserializer.class.getName());
                return new KafkaDrsCDCEventSource(config);
            case "cdc.drs.json":
                config.set("kafka.key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                config.set("kafka.value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                return new KafkaDrsCDCJsonEventSource(config);
            // These JSON categories all fall through to one source with string deserializers, so a
            // new category needing the same handling only needs another case label here.
            case "cdc.json":
            case "cdl.json":
            case "yarn.json":
            case "industrial.iot.json":
            case "industrial.iot.event.json":
            case "industrial.iot.event.json.independent.table":
            case "beijingauto.alarm.json":
            case "honor.mysql.json":
                config.set("kafka.key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                config.set("kafka.value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                return new KafkaCDCJsonEventSource(config);
            case "industrial.iot.json.multi.events":
            case "industrial.iot.recursion.json":
                config.set("kafka.key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                config.set("kafka.value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                return new KafkaJsonUni2Multi(config);
            case "ogg.avro.op":
                config.set("kafka.key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
                config.set("kafka.value.deserializer", OggAvroDeserializer.class.getName());
                return new KafkaOggAvroEventSource(config);
            // No deserializer keys are written for this category; the source exposes its own key
            // and value deserializers, which are logged here for diagnosis.
            case "custom":
                KafkaCustomEventSource customSource = new KafkaCustomEventSource<>(config);
                LOGGER.info("key deserializer: {}, value deserializer: {}", customSource.getKeyDeserializer(), customSource.getValueDeserializer());
                return customSource;
            default:
                LOGGER.error("Invalid cdc type {}, source type {}", eventCategory, type);
                throw new IllegalArgumentException("Invalid cdc type " + eventCategory);

        }
    }

}
