package com.soltefen.mobile.transport;

import com.soltefen.mobile.events2.EventData;

import java.util.List;

/**
 * Instances of this class will represent a
 * single action request for the service to handle.
 */
public class WorkRequest<D extends EventData> {

    public final int actionId;
    public final List<D> data;


    /**
     * data stays null, so handlers must allow a request with no payload.
     */
    public WorkRequest(int actionId) {
        this.actionId = actionId;
        this.data = null;
    }

    public WorkRequest(int actionId, List<D> data) {
        this.actionId = actionId;
        this.data = data;
    }

}
