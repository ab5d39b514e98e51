/*
 * Turns a list of event records into batch events. Events are sorted by session id, and each
 * non-encrypted event is written as length-prefixed binary records into two buffers. finishBatch
 * seals the current buffers into one batch record when the session changes, when the size policy
 * says the batch is full, or when the list ends. Visual payloads are encrypted one by one into a
 * plain buffer, while all metadata goes through a gzip stream whose compressed output finishBatch
 * encrypts as a whole. Encrypted events bypass batching and are returned as they are, and convert
 * runs createBatches with the policy given to the constructor.
 */
package com.soltefen.mobile.transport;

import android.text.TextUtils;

import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events2.BatchPolicy;
import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.events2.PayloadKey;
import com.soltefen.mobile.events2.SizePolicy;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class EventBatcher implements Converter {

    public static final Logger LOG = LoggerFactory.getLogger(EventBatcher.class);

    /**
     * Orders records by session id only, so events of one session become adjacent for the grouping
     * below. Collections.sort is stable, so events keep their relative order within a session. A
     * null session id throws NullPointerException, which escapes createBatches.
     */
    public static final Comparator<EventRecord> BY_ID = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            EventRecord e1 = (EventRecord) o1;
            EventRecord e2 = (EventRecord) o2;
            return e1.getSessionId().compareTo(e2.getSessionId());
        }
    };
    /**
     * This is the policy that convert passes on; createBatches itself uses only its batchPolicy
     * argument.
     */
    public BatchPolicy<EventRecord> store;
    public final DataProtectionConfig config;

    /**
     * Sorts the given events by session id and writes them into batches.
     * A new batch is started when the session changes or, if a size policy is provided,
     * when the events no longer fit into the current batch.
     */
    public Collection<EventRecord> createBatches(List<EventRecord> events, BatchPolicy<EventRecord> batchPolicy) throws IOException {
        // A null or empty list yields an immutable empty set. Any other input gets a mutable
        // HashSet, so callers see no ordering among the returned batches.
        if (events == null || events.isEmpty()) {
            LOG.log('d', "Events are empty, no batches are created");
            return Collections.emptySet();
        }
        // Sorts the caller's list in place, and the first record's session opens the first batch.
        Collections.sort(events, BY_ID);
        String sessionId = events.get(0).getSessionId();

        // Each batch owns three streams: visualsPayload receives uncompressed records, and
        // metadataPayload receives the bytes compressed by splitPayloadStream. All three are
        // replaced together after every flush.
        ByteArrayOutputStream visualsPayload = new ByteArrayOutputStream();
        ByteArrayOutputStream metadataPayload = new ByteArrayOutputStream();
        GZIPOutputStream splitPayloadStream = new GZIPOutputStream(metadataPayload);

        int eventOrdinal = 0;
        // Counts every event visited, including encrypted and failed ones. After a flush, one less
        // than it becomes start, the index of the event that opens the new batch.
        int eventSectionLenth = 0;
        // Counts the events written into the current batch. A flush only emits a batch when this
        // is above zero, so a session change with nothing written produces no empty batch.
        int batchEventCount = 0;
        // Index into the sorted list of the event that opened the current batch. The size policy
        // is asked only about events from here to the end.
        int start = 0;

        Set<EventRecord> result = new HashSet<>();
        int max = events.size();
        // Set when the current event must go into a fresh batch, and cleared after the flush or
        // after the event is written.
        boolean overLimit = false;
        for (EventRecord event : events) {
            ++eventSectionLenth;
            try {

                if (event.isEncrypted()) {
                    // add encrypted records into results, no need to batch them
                    result.add(event);
                    // Skipping here keeps encrypted events out of batchEventCount and
                    // eventOrdinal, although eventSectionLenth has already counted them.
                    continue;
                }

                // clickMap events are stored under the userEvent code, and every other type keeps
                // its own code.
                EventType eventType = event.getEventType() == EventType.clickMap ? EventType.userEvent : event.getEventType();
                int tableEventType = eventType.getCode();

                if (!sessionId.equals(event.getSessionId())) {
                    // a new session starts a new batch
                    overLimit = true;
                }

                if (batchPolicy != null) {
                    // The policy is cast to SizePolicy, so another BatchPolicy implementation
                    // throws ClassCastException here. The catch below logs it and skips the event.
                    SizePolicy<EventRecord> sizePolicy = (SizePolicy<EventRecord>) batchPolicy;
                    // still fits into batch ?
                    int fitUnltiLimit = sizePolicy.countEventsUntilLimit(events.subList(start, events.size()));

                    // Example: the policy fits 2 events from start 0. Events 1 and 2 are written,
                    // since counts 0 and 1 are below 2. At event 3 the count 2 reaches the limit,
                    // so the two-event batch is flushed, start becomes 2 (the index of event 3),
                    // and event 3 opens the next batch. The count check also stops a limit of 0
                    // from flushing an empty batch.
                    if (batchEventCount > 0 && batchEventCount >= fitUnltiLimit) {
                        // overflow, need to flush and create batch
                        overLimit = true;
                    }
                }

                if (overLimit) {
                    if (batchEventCount > 0) {
                        EventRecord record = finishBatch(visualsPayload, metadataPayload, splitPayloadStream, eventOrdinal, sessionId, batchEventCount);
                        if (record != null) {
                            result.add(record);
                        }
                    }
                    // Fresh buffers and a fresh gzip stream are created next because the previous
                    // gzip stream is closed.
                    splitPayloadStream.close();
                    closeStreams(visualsPayload, metadataPayload);
                    // The new batch takes the current event's session, which differs from the old
                    // one only when the flush came from a session change.
                    sessionId = event.getSessionId();

                    visualsPayload = new ByteArrayOutputStream();
                    metadataPayload = new ByteArrayOutputStream();
                    splitPayloadStream = new GZIPOutputStream(metadataPayload);
                    batchEventCount = 0;
                    overLimit = false;
                    start = eventSectionLenth - 1;
                }

                // Holds the ordinal of the latest non-encrypted event. It is set after any flush,
                // so a finished batch is stamped with the ordinal of its own last event.
                eventOrdinal = event.getOrdinal();

                // The visual record uses the event ordinal, and when visuals exist the metadata
                // record below uses ordinal + 1. For example, ordinal 7 gives visual record 7 and
                // metadata record 8.
                int hitOrdinal = event.getOrdinal();
                byte[] visuals = null;
                if (event.getVisualPayload() != null) {
                    visuals = event.getVisualPayload().bytes;
                }
                int visualsLenth = 0;
                byte[] encryptedPayload;
                String screenMetaData = "{}";
                // Visual record layout: ordinal, type code, length of the screen metadata JSON,
                // its bytes, length of the encrypted visuals, then the encrypted bytes, with each
                // int written as four big-endian bytes. Events without visuals add nothing to
                // visualsPayload.
                if (visuals != null) {
                    // Each event's visuals are encrypted on their own with the payload group. The
                    // metadata, by contrast, is encrypted once per batch in finishBatch.
                    encryptedPayload = config.encryptWithGroup(visuals, "payloadGroup");
                    visualsLenth = encryptedPayload.length;

                    // Visuals offsets
                    writeInt(hitOrdinal, visualsPayload);
                    writeInt(tableEventType, visualsPayload);

                    if (!TextUtils.isEmpty(event.getCorrelationId())) {
                        screenMetaData = String.format("{ \"uuid\":\"%s\"}", event.getCorrelationId());
                    }

                    writeInt(screenMetaData.length(), visualsPayload);
                    // Meta data
                    visualsPayload.write(screenMetaData.getBytes());

                    // encrypted
                    writeInt(visualsLenth, visualsPayload);
                    visualsPayload.write(encryptedPayload);

                    // the metadata record of an event with visuals takes the next ordinal
                    ++hitOrdinal;
                }

                // A null description throws here, and the catch turns it into a logged, skipped
                // event.
                byte[] metaData = event.getDescription().getBytes();
                int metaDataLenth = metaData.length;

                // Metadata offset
                String encryptionKeyData = "{}";

                // write event into the compressed stream
                writeInt(hitOrdinal, splitPayloadStream);
                writeInt(tableEventType, splitPayloadStream);

                if (TextUtils.isEmpty(event.getEncryption())) {
                    encryptionKeyData = "{}";
                } else {
                    encryptionKeyData = String.format("{ \"encryptionKey\":\"%s\"}", event.getEncryption());
                }

                // After ordinal and type code, the metadata record continues with the length and
                // bytes of the encryption-key JSON, which is "{}" when the event has no encryption
                // value. It then ends with the length and bytes of the description.
                writeInt(encryptionKeyData.length(), splitPayloadStream);
                splitPayloadStream.write(encryptionKeyData.getBytes());

                // metadata
                writeInt(metaDataLenth, splitPayloadStream);
                splitPayloadStream.write(metaData);

                // The event is counted only after both of its records are written. An event that
                // throws midway therefore counts neither toward the batch size nor toward the
                // size-limit check.
                ++batchEventCount;
                overLimit = false;
            } catch (Exception ex) {
                // A failing event is logged and skipped, and the loop goes on with the next one.
                LOG.logThrowable('e', "Exception when batching event %s", ex, event);
            }
        }

        // The last open batch is flushed after the loop. If every event was encrypted or failed,
        // only the encrypted records are returned.
        if (batchEventCount > 0) {
            EventRecord record = finishBatch(visualsPayload, metadataPayload, splitPayloadStream, eventOrdinal, sessionId, batchEventCount);
            if (record != null) {
                result.add(record);
            }
        }
        splitPayloadStream.close();
        closeStreams(visualsPayload, metadataPayload);
        return result;
    }

    public EventBatcher(DataProtectionConfig config, BatchPolicy<EventRecord> batchPolicy) {
        this.config = config;
        store = batchPolicy;
    }

    @Override
    public Object convert(Object object) {
        // The argument must be a List of EventRecord, or a ClassCastException is thrown. An
        // IOException from batching is rethrown unchecked as WrappedCauseRuntimeException, because
        // convert declares no checked exceptions.
        List<EventRecord> events = (List<EventRecord>) object;
        try {
            return createBatches(events, store);
        } catch (IOException ioe) {
            throw new WrappedCauseRuntimeException(ioe);
        }
    }

    public final EventRecord finishBatch(ByteArrayOutputStream visualsPayload, ByteArrayOutputStream metadataPayload,
                                         GZIPOutputStream splitPayloadStream, int eventOrdinal, String sessionId, int eventCount) {
        try {

            // Closing first finishes the deflater and writes the gzip trailer into
            // metadataPayload, so toByteArray below returns a complete gzip stream.
            splitPayloadStream.close();
            byte[] batchMetadataPayload;

            // nothing was written into the metadata stream
            if (metadataPayload.size() == 0) {
                return null;
            }
            batchMetadataPayload = metadataPayload.toByteArray();
            PayloadKey payloadKey = null;
            // A batch with no visuals carries a null PayloadKey. Otherwise the key wraps all of
            // the batch's visual records, concatenated, together with their total length.
            if (visualsPayload.size() > 0) {
                byte[] visuals = visualsPayload.toByteArray();
                payloadKey = new PayloadKey(visuals, visuals.length);
            }

            // The whole compressed metadata is encrypted in one piece with the config's encrypt,
            // and the result becomes the batch body.
            byte[] encryption = config.encrypt(batchMetadataPayload);

            // The batch is stamped with the ordinal of its last non-encrypted event and with the
            // number of events written into it.
            return new EventImpl(sessionId, EventType.batchEvent, encryption, payloadKey, eventOrdinal, config.getPayloadGroupKey(), null, null, eventCount);
        } catch (IOException ioe) {
            // An IOException is logged and yields null, and callers skip null, so that batch's
            // events are missing from the result.
            LOG.logThrowable('e', "failed generating batch count %d", ioe, eventCount);
        }
        return null;
    }

    public final void writeInt(int value, OutputStream buffer) throws IOException {
        // Writes big-endian bytes: 258 becomes 0, 0, 1, 2. Negative values keep their
        // two's-complement bits, so -1 becomes four 0xFF bytes.
        byte[] code = new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
        buffer.write(code);
    }

    public final void closeStreams(ByteArrayOutputStream visualsPayload, ByteArrayOutputStream metadataPayload) {
        try {
            // Closing a ByteArrayOutputStream has no effect on its contents; the catch exists
            // because close declares IOException.
            metadataPayload.close();
            visualsPayload.close();
        } catch (IOException ioe) {
            LOG.logThrowable('e', "io exception when attempting to close ByteArrayOutputStream used for batching", ioe);
        }
    }
}
