/*
 * Writes an event record into an Android Parcel and reads it back in one of two layouts, chosen by
 * a leading byte. A 1 marks the full form, used for encrypted events, which carries a
 * length-prefixed metadata blob and a storage key. A 0 marks the compact form, which carries the
 * JSON description instead. Each reader must consume fields in exactly the order its writer
 * produced them; failures in either direction are logged instead of rethrown, and a failed read
 * yields null.
 */
package com.soltefen.mobile.events2;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public class ParcelableEvent implements Parcelable {

    public static final Logger LOG = LoggerFactory.getLogger(ParcelableEvent.class);

    public final EventRecord event;

    //creator for parcelable object
    public static final Creator<ParcelableEvent> CREATOR = new Creator<ParcelableEvent>() {
        @Override
        public ParcelableEvent createFromParcel(final Parcel in) {
            ParcelableEvent event = null;
            try {
                // The leading byte written by writeFullEvent or writeCompactEvent picks the
                // reader; any value other than 1 is read as compact.
                event = in.readByte() == (byte) 1 ? readFullEvent(in) : readCompactEvent(in);
            } catch (final Exception e) {
                LOG.log('e', "exception %s when creating event from parcel", e.getMessage());
            }
            return event;
        }

        @Override
        public ParcelableEvent[] newArray(final int size) {
            return new ParcelableEvent[size];
        }
    };

    public static ParcelableEvent readFullEvent(final Parcel in) {
        String sessionId = in.readString();
        String encryption = in.readString();
        String correlationId = in.readString();
        // The event type travels as its enum ordinal, so writer and reader need the same EventType
        // constant order.
        EventType type = EventType.values()[in.readInt()];
        // The explicit length comes first so the array can be sized before readByteArray fills it.
        byte[] metaDataBlob = new byte[in.readInt()];
        in.readByteArray(metaDataBlob);
        int eventOrdinal = in.readInt();
        int numEventsInBatch = in.readInt();
        int visualPayloadSize = in.readInt();
        byte[] payload = null;
        // A size of 0 means no visual payload and yields a null PayloadKey, so a written payload
        // of length 0 comes back as null.
        if(visualPayloadSize != 0){
            payload = new byte[visualPayloadSize];
            in.readByteArray(payload);
        }

        // Only the full layout carries the storage key, and it is written last.
        final String storageKey = in.readString();

        PayloadKey payloadKey = visualPayloadSize != 0 ?  new PayloadKey(payload, visualPayloadSize) : null;

        return new ParcelableEvent(new EventImpl(sessionId, type, metaDataBlob,payloadKey, eventOrdinal, storageKey, correlationId, encryption, numEventsInBatch));
    }

    public static ParcelableEvent readCompactEvent(final Parcel in) {

        String sessionId = in.readString();
        String encryption = in.readString();
        String correlationId = in.readString();
        EventType type = EventType.values()[in.readInt()];
        String metaDataJonDesc = in.readString();
        int eventOrdinal = in.readInt();
        int numEventsInBatch = in.readInt();
        int visualPayloadSize = in.readInt();
        byte[] payload = null;
        if(visualPayloadSize != 0){
            payload = new byte[visualPayloadSize];
            in.readByteArray(payload);
        }

        PayloadKey payloadKey = visualPayloadSize != 0 ?  new PayloadKey(payload, visualPayloadSize) : null;

        return new ParcelableEvent(new EventImpl(sessionId, type, metaDataJonDesc, payloadKey, eventOrdinal, correlationId, encryption, numEventsInBatch));
    }

    public ParcelableEvent(final EventRecord event) {
        this.event = event;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final void writeFullEvent(final Parcel dest) {
        dest.writeByte((byte) 1);
        dest.writeString(event.getSessionId());
        dest.writeString(event.getEncryption());
        dest.writeString(event.getCorrelationId());
        dest.writeInt(event.getEventType().ordinal());
        byte [] metaDataBlob = event.getMetadataPayload();
        dest.writeInt(metaDataBlob.length);
        dest.writeByteArray(metaDataBlob);
        dest.writeInt(event.getOrdinal());
        dest.writeInt(event.getNumEventsInBatch());
        PayloadKey visualPayload = event.getVisualPayload();
        if(visualPayload != null) {
            dest.writeInt(visualPayload.length);
            // Only the first length bytes of the key's buffer are written, matching the size
            // written just before.
            dest.writeByteArray(visualPayload.bytes, 0, visualPayload.length);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(event.getStorageKey());
    }

    public final void writeCompactEvent(final Parcel dest) {
        dest.writeByte((byte) 0);
        dest.writeString(event.getSessionId());
        dest.writeString(event.getEncryption());
        dest.writeString(event.getCorrelationId());
        dest.writeInt(event.getEventType().ordinal());
        dest.writeString(event.getDescription());
        dest.writeInt(event.getOrdinal());
        dest.writeInt(event.getNumEventsInBatch());
        PayloadKey visualPayload = event.getVisualPayload();
        if(visualPayload != null) {
            dest.writeInt(visualPayload.length);
            dest.writeByteArray(visualPayload.bytes, 0, visualPayload.length);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Validation throws before anything is written; a record needs a session id and either a
        // description or a metadata payload.
        if ((event.getDescription() == null && event.getMetadataPayload() == null) || event.getSessionId() == null) {
            throw new IllegalArgumentException("An event must have at least a session id and a json description!");
        }

        try {
            // Encryption decides the layout, and that choice is stored in the leading byte for the
            // reader.
            if (event.isEncrypted()) {
                writeFullEvent(dest);
            } else {
                writeCompactEvent(dest);
            }
        } catch (final Exception e) {
            LOG.log('e', "exception %s when writing event to parcel", e.getMessage());
        }
    }

}
