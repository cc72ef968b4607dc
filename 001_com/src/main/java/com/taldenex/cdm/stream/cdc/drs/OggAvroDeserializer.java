/*
 * Kafka deserializer that decodes Avro binary messages into GenericRecord using a schema chosen
 * per topic. setTopicSchema must be called for a topic before its messages arrive. It parses a
 * schema file and stores the result in a static map shared by every instance in the JVM.
 * deserialize then looks that schema up by the topic name Kafka passes in.
 */
package com.taldenex.cdm.stream.cdc.drs;

import io.netty.util.internal.ThrowableUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OggAvroDeserializer implements Deserializer<GenericRecord> {
    private static final Logger LOG = LoggerFactory.getLogger(OggAvroDeserializer.class);
    /**
     * Keyed by topic name; a later setTopicSchema call for the same topic replaces the earlier
     * schema.
     */
    private static final HashMap<String, Schema> topicSchemas = new HashMap<>();

    public static void setTopicSchema(String topic, String schemaPath) throws IOException {
        File schemaFile;
        // The path is first tried as given, then prefixed with the user.dir system property; if
        // neither is a regular file, an IOException is thrown and nothing is stored.
        if (new File(schemaPath).isFile()) {
            schemaFile = new File(schemaPath);
        } else {
            if (new File(System.getProperty("user.dir") + File.separator + schemaPath).isFile()) {
                schemaFile = new File(System.getProperty("user.dir") + File.separator + schemaPath);
            } else {
                throw new IOException("Invalid avro schema path input, please check.");
            }
        }
        Schema schema = new Schema.Parser().parse(schemaFile);
        topicSchemas.put(topic, schema);
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public GenericRecord deserialize(String topic, byte[] data) {
        // Only IOException is caught, logged and turned into a null result; runtime exceptions
        // propagate to the caller.
        try {
            Schema schema = topicSchemas.get(topic);
            DatumReader<GenericRecord> reader = new SpecificDatumReader<>(schema);
            Decoder decoder = DecoderFactory.get().binaryDecoder(data, null);
            return reader.read(null, decoder);
        } catch (IOException e) {
            LOG.error("OggAvroDeserializer.deserialize is error, e: {}, topic:{} , data: {}", ThrowableUtil.stackTraceToString(e), topic, new String(data, StandardCharsets.UTF_8));
            return null;
        }
    }

    @Override
    public void close() {

    }
}
