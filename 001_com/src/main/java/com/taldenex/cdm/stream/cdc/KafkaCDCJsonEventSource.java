/*
 * Turns Kafka records whose values are JSON strings into StreamEvents, picking one CDCRecord
 * parser by the event category read once from "source.event.type". The constructor fixes the DDL
 * flag, the category and the IIoT timestamp pattern. subscribe uses the same key to choose between
 * topic and partition subscription. convert then runs for each record, using the Kafka offset as
 * the event sequence and as the record position. A null from convert means the record yields no
 * event.
 */
package com.taldenex.cdm.stream.cdc;

import com.huawei.gds.kafka.source.CDC;
import com.huawei.gds.kafka.source.CDCRecord;
import com.taldenex.cdm.stream.StreamEvent;
import com.taldenex.cdm.stream.source.KafkaSource;

import java.util.Locale;

import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaCDCJsonEventSource extends KafkaSource<String, String>{
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaCDCJsonEventSource.class);

    /**
     * Only a "support.ddl" value equal to "true" in any letter case turns this on; an absent or
     * other value leaves it false. It reaches only the CDC_JSON parser.
     */
    private boolean supportDDL = false;
    /**
     * Defaults to a millisecond pattern ending in a literal Z and is used only by the two IIoT
     * event parsers.
     */
    private final String iiotTimestampPattern;

    /**
     * convert switches on this for every record, so a value matching none of the CDC.Const cases
     * drops every record.
     */
    private final String eventCategory;

    private static final String IOT = "iot";

    public KafkaCDCJsonEventSource(Configuration config) {
        super(config);
        if(config.get("support.ddl") != null && config.get("support.ddl").equalsIgnoreCase("true")){
            supportDDL = true;
        }
        LOGGER.info("support ddl: {}", supportDDL);

        eventCategory = config.get("source.event.type");
        iiotTimestampPattern = config.get("iiot.timestamp.pattern", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    @Override
    public void subscribe() {
        final String eventType = config.get("source.event.type");
        if (eventType.toLowerCase(Locale.ROOT).contains(IOT)) {
            subscribeTopic();
        } else {
            subscribePartition();
        }
    }

    @Override
    protected StreamEvent convert(ConsumerRecord<String, String> record) {
        // honor events may carry a null value (e.g. deletes), all others are skipped
        if (record.value() == null && !eventCategory.equals(CDC.Const.HONOR_MYSQL_JSON)) {
            return null;
        }
        StreamEvent streamEvent = new StreamEvent();
        // Offset 1024 gives sequence "1024".
        streamEvent.setSequence(String.valueOf(record.offset()));

        Object cdcRecord;
        // Stored in CDCRecord's thread-local before the switch, so the category is set on this
        // thread whenever a parser runs.
        CDCRecord.EVENT_THREADLOCAL.set(eventCategory);
        switch (eventCategory) {
            case CDC.Const.CDC_JSON:
                cdcRecord = convert2DRS(record);
                break;
            case CDC.Const.CDL_JSON:
                cdcRecord = convert2CDL(record);
                break;
            case CDC.Const.YARN_JSON:
                cdcRecord = convert2YARN(record);
                break;
            case CDC.Const.INDUSTRIAL_IOT_JSON:
                cdcRecord = convert2IIOT(record);
                break;
            case CDC.Const.INDUSTRIAL_IOT_EVENT_JSON:
                cdcRecord = convert2IIOTSingleEvent(record);
                break;
            case CDC.Const.INDUSTRIAL_IOT_EVENT_JSON_INDE_TABLE:
                cdcRecord = convert2IIOTEventIndeTable(record);
                break;
            case CDC.Const.HONOR_MYSQL_JSON:
                cdcRecord = convertFromHonor(record);
                break;
            case CDC.Const.BEIJINGAUTO_ALARM_JSON:
                cdcRecord = convertFromBeijingAuto(record);
                break;
            default:
                return null;
        }

        // Any parser may return null, and the record is then skipped just like an unknown
        // category.
        if (cdcRecord == null) {
            return null;
        }
        // the CIT and IoT parsers take no offset: the position of each record is its Kafka offset
        ((CDCRecord) cdcRecord).setPos(streamEvent.sequence());

        streamEvent.setSource(cdcRecord);

        return streamEvent;
    }

    private Object convert2DRS(ConsumerRecord<String, String> record) {
        return CDCRecord.fromJson(record.value(), record.offset(), supportDDL);
    }

    /**
     * CDL and YARN share the CIT parser; CDL passes "payload" as the second argument and YARN
     * passes null.
     */
    private Object convert2CDL(ConsumerRecord<String, String> record) {
        return CDCRecord.fromCITJson(record.value(), "payload");
    }

    private Object convert2YARN(ConsumerRecord<String, String> record) {
        return CDCRecord.fromCITJson(record.value(), null);
    }

    private Object convert2IIOT(ConsumerRecord<String, String> record) {
        return CDCRecord.fromIIOTJson(record.value());
    }

    private Object convert2IIOTSingleEvent(ConsumerRecord<String, String> record) {
        return CDCRecord.fromIIOTSingleEvent(record.value(), iiotTimestampPattern);
    }

    private Object convert2IIOTEventIndeTable(ConsumerRecord<String, String> record) {
        return CDCRecord.fromIIOTEventIndeTable(record.value(), iiotTimestampPattern);
    }

    /**
     * Unlike the other parsers, the HONOR_MYSQL_JSON and BEIJINGAUTO_ALARM_JSON ones also receive
     * the record key, and for HONOR_MYSQL_JSON the value may be null here.
     */
    private Object convertFromHonor(ConsumerRecord<String, String> record) {
        return CDCRecord.fromHonorJson(record.key(), record.value(), record.offset());
    }

    private Object convertFromBeijingAuto(ConsumerRecord<String, String> record) {
        return CDCRecord.fromBeijingAutoJson(record.key(), record.value(), record.offset());
    }
}
