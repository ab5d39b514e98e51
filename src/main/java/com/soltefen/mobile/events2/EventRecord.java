package com.soltefen.mobile.events2;

import com.soltefen.mobile.events.EventType;

/**
 * Gives direct access to the state of an {@link EventData} instance.
 */
public interface EventRecord extends EventData {

    /**
     * The index number for this {@link EventData} instance.
     *
     * @return The ordinal number of the {@link EventData}
     */
    int getOrdinal();

    /**
     * Retrieves the SessionData ID.
     *
     * @return The ID of this event's session.
     */
    String getSessionId();

    /**
     * The {@link EventType} of the event
     *
     * @return The {@link EventType}
     */
    EventType getEventType();

    /**
     * The correlation ID of the event
     *
     * @return The correlation ID
     */
    String getCorrelationId();

    /**
     * A text depicting some data about this Event.
     *
     * @return The description string.
     */
    String getDescription();

    /**
     * Clears the visual payload from this {@link EventData} instance.
     */
    void clearVisualPayload();

    /**
     * The encryption value of the event.
     *
     * @return The encryption value
     */
    String getEncryption();

    /**
     * The storage key of the payload.
     *
     * @return The storage key
     */
    String getStorageKey();

    /**
     * Determines if the event holds an encrypted payload.
     *
     * @return The boolean value telling if the event holds an encrypted payload.
     */
    boolean isEncrypted();

    /**
     * Retrieves the amount of Events of the current BatchEvent.
     *
     * @return Number of events in the current Batchevent Session.
     */
    int getNumEventsInBatch();

    /**
     * Re-reads the shared snapshot counter into the model's snapshot number. In EventImpl this
     * does nothing for events without a model.
     */
    void refreshModelData();

    /**
     * The screenshot bytes with their length, or null when the event has none or it was cleared.
     */
    PayloadKey getVisualPayload();

    /**
     * Raw metadata bytes; null for events built from a description or a model.
     */
    byte[] getMetadataPayload();

}
