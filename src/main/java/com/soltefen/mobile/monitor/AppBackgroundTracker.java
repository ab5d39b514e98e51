/*
 * Sends one Background event each time an object is attached, until the first onStop. After that,
 * attachments are ignored for good, because nothing shown sets active back to true.
 */
package com.soltefen.mobile.monitor;

import com.soltefen.mobile.events.EventListener;
import com.soltefen.mobile.events.EventPayload;
import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.events3.ObjectStateListener;
import com.soltefen.mobile.viewstack.ServiceLocator;

public class AppBackgroundTracker implements ObjectStateListener, LifecycleListener
{
    /**
     * Starts true, and onStop sets it false for good, so events are only sent before the first
     * stop.
     */
    public boolean active = true;
    public EventListener eventSink;

    public AppBackgroundTracker(EventListener es)
    {
        eventSink = es;
    }

    @Override
    public void onObjectAttached(Object activity)
    {
        if (active)
        {
            EventPayload payload = new EventPayload("AppBackground");
            // Every event carries a new payload labelled "AppBackground"; no data from the
            // attached object is included.
            eventSink.onEvent(EventListener.EventType.Background, payload);
        }
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStop()
    {
        active = false;
    }

    @Override
    public void onConfigUpdate(ServiceLocator serviceLocator)
    {
    }

    @Override
    public void onObjectDetached(Object activity)
    {
    }
}
