/*
 * Expands each Kafka JSON record into zero or more StreamEvents for the IIoT categories that split
 * one message into several CDCRecords. It overrides poll rather than convert. poll fetches a
 * batch, stops early in the poll-only stage, and otherwise flattens the per-record lists in fetch
 * order. Every event built from one record shares that record's offset as both its sequence and
 * its record position.
 */
package com.taldenex.cdm.stream.cdc;

import com.google.common.collect.Lists;
import com.huawei.StreamStage;
import com.huawei.gds.kafka.source.CDC;
import com.huawei.gds.kafka.source.CDCRecord;
import com.taldenex.cdm.stream.StreamEvent;
import com.taldenex.cdm.stream.source.KafkaSource;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.kafka.clients.consumer.ConsumerRecord;

public class KafkaJsonUni2Multi extends KafkaSource<String, String> {

    private final String eventCategory;

    /**
     * Used only by the INDUSTRIAL_IOT_JSON_UNI_TO_MULTI parser; defaults to a millisecond pattern
     * ending in a literal Z.
     */
    private final String timestampPattern;

    private static final String IOT = "iot";

    public KafkaJsonUni2Multi(Configuration config) {
        super(config);
        eventCategory = config.get("source.event.type");
        timestampPattern = config.get("iiot.timestamp.pattern", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    }

    @Override
    public void subscribe() {
        final String eventType = config.get("source.event.type");
        // Lowercasing with Locale.ROOT keeps the "iot" match independent of the default locale.
        if (eventType.toLowerCase(Locale.ROOT).contains(IOT)) {
            subscribeTopic();
        } else {
            subscribePartition();
        }
    }

    @Override
    synchronized protected List<StreamEvent> poll() {
        List<ConsumerRecord<String, String>> recordList = pollFromKafka();

        // in the poll-only stage records are fetched but not converted
        if (StreamStage.POLL.getStage().equals(config.get("app.stream.stage"))) {
            return null;
        }

        return convertUni2MultiRecords(recordList);
    }

    private List<StreamEvent> convertUni2MultiRecords(List<ConsumerRecord<String, String>> consumerRecordList) {
        // A null batch passes through as null. Otherwise the result is a list, possibly empty:
        // three records yielding 2, 0 and 1 events give 3 events in that order.
        if (consumerRecordList == null) {
            return null;
        }

        final List<StreamEvent> eventList = new LinkedList<>();
        for (ConsumerRecord<String, String> record : consumerRecordList) {
            List<StreamEvent> events = convertUni2Multi(record);
            if (CollectionUtils.isNotEmpty(events)) {
                eventList.addAll(events);
            }
        }
        return eventList;
    }

    private List<StreamEvent> convertUni2Multi(ConsumerRecord<String, String> record) {
        if (Objects.isNull(record) || record.value() == null) {
            return null;
        }
        // All events from one record share this string, so sequences repeat. A record at offset 7
        // that splits into three records gives three events, each with sequence and position "7".
        String offset = String.valueOf(record.offset());

        List<CDCRecord> recordList = convertFromIIOTUni2Multi(record);
        if(CollectionUtils.isEmpty(recordList)){
            return Lists.newArrayList();
        }
        return recordList.stream().map(r -> recordToEvent(r, offset)).collect(Collectors.toList());
    }

    private StreamEvent recordToEvent(CDCRecord cdcRecord, String offset) {
        StreamEvent event = new StreamEvent();
        cdcRecord.setPos(offset);
        event.setSource(cdcRecord);
        event.setSequence(offset);
        return event;
    }

    private List<CDCRecord> convertFromIIOTUni2Multi(ConsumerRecord<String, String> record) {
        // The category is put in CDCRecord's thread-local before either parser runs; any other
        // category yields an empty list.
        CDCRecord.EVENT_THREADLOCAL.set(eventCategory);
        switch (eventCategory) {
            case CDC.Const.INDUSTRIAL_IOT_RECURSION_JSON:
                return CDCRecord.fromIIOTRecursionJson(record.value());
            case CDC.Const.INDUSTRIAL_IOT_JSON_UNI_TO_MULTI:
                return  CDCRecord.fromIIOTJsonUni2MultiWithEventAsTableName(record.value(), timestampPattern);
            default:
                return Lists.newArrayList();
        }
    }

}
