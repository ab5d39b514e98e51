package com.soltefen.mobile.dispatch;

import com.soltefen.mobile.events2.EventData;
import com.soltefen.mobile.transport.WorkRequest;

/**
 * Single dispatch entry point; the result reports success and how many events went out.
 */
public interface EventDispatch<D extends EventData> {

    /**
     * Sends the events held by the given request.
     *
     * @param request - the EventData information to process
     */
    DispatchResult dispatch(WorkRequest<D> request);
}
