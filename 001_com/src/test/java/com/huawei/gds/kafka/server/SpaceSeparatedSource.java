/*
 * Turns each record of the custom event type into a CDCRecord: the String key gives the schema and
 * table, and the UTF-8 value is split on single spaces into the op type, id and names. Each image
 * is built as a row map with the columns id and name.
 */
package com.huawei.gds.kafka.server;

import com.huawei.gds.kafka.source.CDCRecord;
import com.huawei.gds.kafka.source.IGDSKafkaEventSource;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * A user's source of the custom event type: the key names schema.table, the value (bytes) is "I id name",
 * "U id before after" or "D id name" into the columns id and name.
 */
public class SpaceSeparatedSource implements IGDSKafkaEventSource {
    @Override
    public String getKeyDeserializer() {
        return StringDeserializer.class.getName();
    }

    @Override
    public String getValueDeserializer() {
        return ByteArrayDeserializer.class.getName();
    }

    @Override
    public CDCRecord convert(ConsumerRecord<?, ?> record) {
        String[] schemaAndTable = ((String) record.key()).toLowerCase(Locale.ROOT).split("\\.");
        String[] words = new String(((byte[]) record.value()), StandardCharsets.UTF_8).split(" ");
        // The first word must be exactly an OpType constant name, such as I, U or D, or valueOf
        // throws IllegalArgumentException.
        CDCRecord.OpType op = CDCRecord.OpType.valueOf(words[0]);
        // The Kafka offset becomes the position, while both timestamps are fixed at "0".
        CDCRecord.Builder builder = new CDCRecord.Builder().setSchema(schemaAndTable[0]).setTable(schemaAndTable[1]).setOpType(op)
                .setOpTimestamp("0").setCurrentTimestamp("0").setPos(String.valueOf(record.offset()))
                .setColumnCount(0L);
        if (op == CDCRecord.OpType.I) {
            return builder.setAfter(row(words[1], words[2])).builder();
        }
        // For U and D, the third word is the old name. "U 1 a b" gives the before image (1, a) and
        // the after image (1, b); a D record gets no after image.
        builder.setBefore(row(words[1], words[2]));
        return op == CDCRecord.OpType.U ? builder.setAfter(row(words[1], words[3])).builder() : builder.builder();
    }

    private static Map<String, String> row(String id, String name) {
        // LinkedHashMap keeps id ahead of name in iteration order.
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("name", name);
        return row;
    }
}
