/*
 * Kafka value deserializer that turns each message's bytes into a Record using Avro's
 * single-object message decoding. It logs the stack trace, topic and payload and returns null when
 * decoding fails, so a bad message does not throw out of the consumer.
 */
package com.taldenex.cdm.stream.cdc.drs;

import com.huawei.hwclouds.drs.avro.Record;

import io.netty.util.internal.ThrowableUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.avro.message.BinaryMessageDecoder;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroDeserializer implements Deserializer<Record> {

    /**
     * 日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(AvroDeserializer.class);
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {

    }

    /**
     * A new decoder is built on every call, and the Record class schema is registered on it so
     * that message headers naming that schema can be resolved.
     */
    @Override
    public Record deserialize(String topic, byte[] data) {
        BinaryMessageDecoder<Record> decoder = Record.getDecoder();
        decoder.addSchema(Record.getClassSchema());
        try {
            return decoder.decode(data);
        } catch (IOException | RuntimeException e) {
            LOG.error("AvroDeserializer.deserialize is error, e: {}, topic:{} , data: {}", ThrowableUtil.stackTraceToString(e), topic, new String(data, StandardCharsets.UTF_8));
        }
        return null;
    }

    @Override
    public void close() {

    }



}
