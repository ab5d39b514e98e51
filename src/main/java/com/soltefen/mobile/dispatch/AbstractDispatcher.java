/*
 * Base dispatcher that unwraps a work request's event list and hands it to the subclass's
 * sendEvents, keeping the Transmitter that subclasses send through.
 */
package com.soltefen.mobile.dispatch;

import android.content.Context;

import com.soltefen.mobile.events2.EventData;
import com.soltefen.mobile.transport.Transmitter;
import com.soltefen.mobile.transport.WorkRequest;

import java.util.List;

public abstract class AbstractDispatcher<D extends EventData> implements EventDispatch<D> {
    public Transmitter eventSender;

    public AbstractDispatcher(Context context, Transmitter eventSender) {
        this.eventSender = eventSender;
    }

    @Override
    public DispatchResult dispatch(WorkRequest<D> request) {
        // Only the request's data list is passed on.
        return sendEvents(request.data);
    }

    public abstract DispatchResult sendEvents(List<D> events);
}
