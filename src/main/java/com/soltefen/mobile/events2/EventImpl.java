package com.soltefen.mobile.events2;

import android.text.TextUtils;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.json.EventModel;
import com.soltefen.mobile.transport.ReportTransmitter;
import com.soltefen.mobile.transport.Transmitter;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Three ways to build an event: from stored batch bytes (isEncrypted true), from a description, or
 * from a model that takes its numbers from the shared counters.
 */
public class EventImpl implements EventRecord {

    public UUID correlationUUID;
    public final boolean isEncrypted;
    public final int numEventsInBatch;
    public com.soltefen.mobile.payload.Tagged modelData;

    public final int eventNumber;
    public final String sessionId;

    public final String encryption;
    public String description;
    public final String storageKey;
    public final byte[] metadataPayload;

    public final EventType eventType;
    public PayloadKey visualPayload;

    /**
     * Shared by every instance and starting at 1; only the model constructor advances them.
     */
    public static int eventCounter = 1;
    public static int snapshotCounter = 1;

    public static final Logger LOG = LoggerFactory.getLogger(EventImpl.class);

    public EventImpl(String sessionId,
                     EventType eventType,
                     byte[] metadataPayload,
                     PayloadKey visualPayload,
                     int numberInBatchPattern,
                     String storageKey,
                     String correlationId,
                     String encryption,
                     int numEventsInBatch) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.visualPayload = visualPayload;
        // The number is taken as given; the shared counters are left unchanged.
        this.eventNumber = numberInBatchPattern;
        this.storageKey = storageKey;
        this.metadataPayload = metadataPayload;
        this.encryption = encryption;
        // Marks the payloads as already encrypted, so send passes them on unchanged together with
        // storageKey.
        isEncrypted = true;
        // A null or empty ID leaves correlationUUID null. A non-UUID string makes UUID.fromString
        // throw IllegalArgumentException.
        if (!TextUtils.isEmpty(correlationId)) {
            this.correlationUUID = UUID.fromString(correlationId);
        }
        this.numEventsInBatch = numEventsInBatch;
    }

    public EventImpl(String sessionId,
                     EventType eventType,
                     String description,
                     PayloadKey visualPayload,
                     int number,
                     String correlationId,
                     String encryption,
                     int numEventsInBatch) {
        this.metadataPayload = null;
        this.storageKey = null;
        this.isEncrypted = false;
        this.description = description;
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.visualPayload = visualPayload;
        this.eventNumber = number;
        this.encryption = encryption;
        if(!TextUtils.isEmpty(correlationId)){
            this.correlationUUID = UUID.fromString(correlationId);
        }

        this.numEventsInBatch = numEventsInBatch;
    }

    public EventImpl(String sessionId,
                     EventType eventType,
                     UUID correlationUUID,
                     com.soltefen.mobile.payload.Tagged modelData,
                     PayloadKey visualPayload,
                     String encryption) {

        this.storageKey = null;
        this.metadataPayload = null;
        this.isEncrypted = false;
        this.numEventsInBatch = 0;

        this.sessionId = sessionId;
        this.visualPayload = visualPayload;
        this.eventType = eventType;
        this.encryption = encryption;

        eventNumber = eventCounter;
        // an event with a visual payload uses two numbers: the snapshot's and the report's
        int lastNumber;
        // Example: with eventCounter at 5 and a visual payload, eventNumber is 5, snapshotCounter
        // becomes 5 and eventCounter becomes 7. Without a payload, eventCounter becomes 6 and
        // snapshotCounter is not changed.
        if (visualPayload == null) {
            lastNumber = eventCounter;
        } else {
            snapshotCounter = eventCounter;
            lastNumber = eventCounter + 1;
        }
        eventCounter = lastNumber + 1;
        if (correlationUUID != null) {
            this.correlationUUID = correlationUUID;
            // modelData must be an EventModel, or the cast throws ClassCastException.
            EventModel.class.cast(modelData).correlationId = correlationUUID;
        }
        // Runs even without a correlation ID, so a null modelData throws NullPointerException
        // here.
        EventModel.class.cast(modelData).snapshotNumber = snapshotCounter;
        this.modelData = modelData;
    }

    @Override
    public boolean send(Transmitter transmitter) {
        // Batch order: the snapshot is sent first with flag 1, then the metadata with flag 0. A
        // failed snapshot returns before any metadata is sent.
        if (eventType == EventType.batchEvent) {
            boolean snapshotSent = false;
            //  First send the snapshot
            if (visualPayload != null) {
                byte[] screenshotBytes = visualPayload.bytes;
                ReportTransmitter reportTransmitter = ((ReportTransmitter)transmitter);
                snapshotSent = reportTransmitter.sendBatch(screenshotBytes,
                        sessionId, numEventsInBatch, storageKey, 1);
                if (!snapshotSent) {
                    LOG.log('e', "Failed sending snapshot of batch event to acmeco server");
                    return false;
                }
            }
                //  Then send the metadata
            boolean modelSent = false;
            // Needs metadataPayload to be non-null, which only the first constructor sets. This
            // code is outside the try below.
            if (metadataPayload.length > 0) {
                modelSent = ((ReportTransmitter)transmitter).sendBatch(metadataPayload,
                        sessionId, numEventsInBatch, storageKey, 0);

                if (!modelSent) {
                    LOG.log('e', "Failed sending metadata of batch event to acmeco server");
                }
                return modelSent;
            }
            // without metadata, the result is that of the snapshot
            return snapshotSent;

        } else {

            // The snapshot is sent under eventNumber and the report under the next number,
            // matching the two numbers the model constructor reserves. Example: event 5 sends
            // snapshot 5 and report 6.
            int eventIndex = eventNumber;

            if (visualPayload != null) {
                byte[] screenshotBytes = visualPayload.bytes;
                boolean snapshotSent;
                ReportTransmitter reportTransmitter = ((ReportTransmitter)transmitter);
                String payloadGroupName = "payloadGroup";
                // Payloads that are already encrypted go out with storageKey. Otherwise they are
                // encrypted now, and the encryptor's storage key is sent instead.
                if (isEncrypted) {
                    snapshotSent = reportTransmitter.sendScreenshot(screenshotBytes, sessionId, eventIndex, storageKey, correlationUUID);
                } else {
                    String sessionName = reportTransmitter.config.getPayloadGroupKey();
                    byte[] screenshotPayload = reportTransmitter.config.encryptWithGroup(screenshotBytes, payloadGroupName);
                    snapshotSent = reportTransmitter.sendScreenshot(screenshotPayload, sessionId, eventIndex, sessionName, correlationUUID);
                }

                eventIndex++;
                if (!snapshotSent) {
                    LOG.log('e', "Failed sending snapshot event to vistaco server");
                    return false;
                }
            }
            // A null description with no model makes requireNonNull throw. That exception is
            // caught here, and the method returns false.
            try {
                String sessionName = null;
                if (!isEncrypted) {
                    ReportTransmitter reportTransmitter = ((ReportTransmitter)transmitter);
                    String data = getDescription();
                    Objects.requireNonNull(data, "json");
                    sessionName = reportTransmitter.config.getPayloadGroupKey();
                    String payloadGroupName = "payloadGroup";
                    byte[] reportPayload = reportTransmitter.config.encryptWithGroup(data, payloadGroupName);
                    return reportTransmitter.sendReport(reportPayload, sessionId, eventIndex,
                            eventType, sessionName, correlationUUID, encryption);
                }
                return ((ReportTransmitter)transmitter).sendReport(metadataPayload, sessionId, eventIndex,
                        eventType, storageKey, correlationUUID, encryption);

            } catch (NullPointerException npe) {
                LOG.logException('e', npe.getMessage(), npe);
            }
        }
        return false;
    }

    @Override
    public String getSessionName() {
        return sessionId;
    }

    @Override
    public int byteSize() {
        // The description counts characters, not bytes. Metadata counts only when the description
        // is null or empty. Example: 4-byte visual, description "abc" and 10 metadata bytes gives
        // 7.
        int visualCount = visualPayload != null ? visualPayload.length : 0;
        int descCount = description != null ? description.length() : 0;
        descCount = descCount == 0 ? metadataPayload != null ? metadataPayload.length : 0 : descCount;
        return visualCount + descCount;
    }

    @Override
    public void refreshModelData() {
        if (modelData != null) {
            EventModel.class.cast(modelData).snapshotNumber = snapshotCounter;
        }
    }

    @Override
    public String toString() {
        return "EventImpl{" +
                "eventNumber=" + eventNumber +
                ", eventType=" + eventType.name() +
                ", sessionId='" + sessionId + '\'' +
                ", encryption='" + encryption + '\'' +
                ", correlationUUID='" + correlationUUID + '\'' +
                ", desc='" + (description != null ? description.toString() : "NULL") + '\'' +
                ", modelData=" + (modelData != null ? EventModel.class.cast(modelData).toJson() : "NULL") +
                ", visualPayloadSize=" + (visualPayload != null ? visualPayload.length : 0) +
                ", storageKey='" + (storageKey != null ? storageKey.toString() : "NULL") + '\'' +
                ", metadataPayLoadSize=" + (metadataPayload != null ? metadataPayload.length : 0) +
                ", isEncrypted=" + isEncrypted +
                ", numEventsInBatch=" + numEventsInBatch +
                '}';
    }

    @Override
    public int getEventNumber() {
        return eventNumber;
    }

    @Override
    public int getKind() {
        // Clearing the visual payload switches this from 1 to 2.
        return visualPayload == null ? 2 : 1;
    }

    @Override
    public int getOrdinal() {
        return eventNumber;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || EventImpl.class != o.getClass()) return false;

        EventImpl eventData = (EventImpl) o;

        if (eventNumber != eventData.eventNumber) return false;
        if (numEventsInBatch != eventData.numEventsInBatch) return false;
        if (isEncrypted != eventData.isEncrypted) return false;
        if (eventType != eventData.eventType) return false;
        // sessionId must be non-null here and in hashCode.
        if (!sessionId.equals(eventData.sessionId)) return false;
        if (encryption != null && !encryption.equals(eventData.encryption)) {
            return false;
        }
        if (description != null ? !description.equals(eventData.description)
                : eventData.description != null)
            return false;
        if (visualPayload != null ? !visualPayload.equals(eventData.visualPayload)
                : eventData.visualPayload != null)
            return false;
        if (storageKey != null ? !storageKey.equals(eventData.storageKey) : eventData.storageKey != null)
            return false;
        if (!Arrays.equals(metadataPayload, eventData.metadataPayload)) return false;
        // modelData is not compared, so events that differ only in their model compare as equal.
        return correlationUUID != null ? correlationUUID.equals(eventData.correlationUUID)
                : eventData.correlationUUID == null;
    }

    @Override
    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String getCorrelationId() {
        // Returns an empty string when there is no correlation ID, never null.
        return this.correlationUUID != null ? this.correlationUUID.toString() : "";
    }

    @Override
    public String getDescription() {
        if (description == null && modelData != null) {
            // The JSON is cached on first call, so later changes to the model, including
            // refreshModelData, do not reach the description.
            description = EventModel.class.cast(modelData).toJson();
        }
        return description;
    }

    @Override
    public int hashCode() {
        int result = eventNumber;
        result = 31 * result + eventType.hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + (correlationUUID != null ? correlationUUID.hashCode() : 0);
        // The description is filled in lazily by getDescription, so the hash of a model event can
        // change after that call.
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (encryption != null ? encryption.hashCode() : 0);
        result = 31 * result + (visualPayload != null ? visualPayload.hashCode() : 0);
        result = 31 * result + (storageKey != null ? storageKey.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(metadataPayload);
        result = 31 * result + (isEncrypted ? 1 : 0);
        result = 31 * result + numEventsInBatch;
        return result;
    }

    @Override
    public void clearVisualPayload() {
        // Afterwards send skips the snapshot and sends the report under eventNumber instead of
        // eventNumber + 1.
        this.visualPayload = null;
    }

    @Override
    public String getEncryption() {
        return encryption;
    }

    @Override
    public String getStorageKey() {
        return storageKey;
    }

    @Override
    public boolean isEncrypted() {
        return isEncrypted;
    }

    @Override
    public int getNumEventsInBatch() {
        return numEventsInBatch;
    }

    @Override
    public PayloadKey getVisualPayload() {
        return visualPayload;
    }

    @Override
    public byte[] getMetadataPayload() {
        return metadataPayload;
    }
}
