/*
 * Converts Kafka records with Avro GenericRecord values into StreamEvents through
 * CDCRecord.fromOggAvroOp, always subscribing by partition. The only setting is the DDL flag,
 * fixed at construction and passed with each record's offset to the parser. The offset also
 * becomes the event sequence.
 */
package com.taldenex.cdm.stream.cdc;

import com.huawei.gds.kafka.source.CDCRecord;
import com.taldenex.cdm.stream.StreamEvent;
import com.taldenex.cdm.stream.source.KafkaSource;

import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaOggAvroEventSource extends KafkaSource<String, GenericRecord> {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaOggAvroEventSource.class);
    private boolean supportDDL = false;

    public KafkaOggAvroEventSource(Configuration config) {
        super(config);

        // True only for "true" in any letter case.
        if(config.get("support.ddl") != null && config.get("support.ddl").equalsIgnoreCase("true")){
            supportDDL = true;
        }

        LOG.info("support ddl: {}", supportDDL);
    }

    @Override
    public void subscribe() {
        subscribePartition();
    }

    @Override
    protected StreamEvent convert(ConsumerRecord<String, GenericRecord> record) {
        StreamEvent streamEvent = new StreamEvent();
        streamEvent.setSequence(String.valueOf(record.offset()));
        // The value goes to the parser as is; only a null result from fromOggAvroOp drops the
        // record.
        Object cdcRecord = CDCRecord.fromOggAvroOp(record.value(), record.offset(), supportDDL);
        if(cdcRecord == null){
            return null;
        }
        streamEvent.setSource(cdcRecord);
        return streamEvent;
    }
}
