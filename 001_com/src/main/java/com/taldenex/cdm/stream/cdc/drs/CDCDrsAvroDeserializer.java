/*
 * Variant of AvroDeserializer for payloads that are bare Avro binary datums with no single-object
 * header. The bytes are read directly against the Record class schema, and any IOException or
 * runtime failure is logged with the topic and the bytes as UTF-8 text, yielding null.
 */
package com.taldenex.cdm.stream.cdc.drs;

import com.huawei.hwclouds.drs.avro.Record;

import io.netty.util.internal.ThrowableUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.avro.io.DatumReader;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDCDrsAvroDeserializer extends AvroDeserializer {

    /**
     * 日志
     */
    private static final Logger LOG = LoggerFactory.getLogger(CDCDrsAvroDeserializer.class);

    @Override
    public Record deserialize(String topic, byte[] data) {
        // specific record
        try {
            DatumReader<Record> reader = new SpecificDatumReader<>(Record.getClassSchema());
            Decoder decoder = DecoderFactory.get().binaryDecoder(data, null);

            // Passing null as the reuse object makes the reader allocate a fresh Record for each
            // message.
            return reader.read(null, decoder);
        } catch (IOException | RuntimeException e) {
            LOG.error("CDCDrsAvroDeserializer.deserialize is error, e: {}, topic:{} , data: {}", ThrowableUtil.stackTraceToString(e), topic, new String(data, StandardCharsets.UTF_8));
            return null;
        }
    }
}
