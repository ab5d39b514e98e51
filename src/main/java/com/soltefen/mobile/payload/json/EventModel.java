package com.soltefen.mobile.payload.json;

import com.soltefen.mobile.payload.Tagged;

import java.util.UUID;

/**
 * The model of an event's report: the numbers that EventImpl gives it and the JSON text it is
 * sent as.
 */
public abstract class EventModel implements Tagged {

    public UUID correlationId;
    public int snapshotNumber;

    /**
     * @return The report of the event as JSON text.
     */
    public abstract String toJson();
}
