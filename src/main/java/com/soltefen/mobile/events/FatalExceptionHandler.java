/*
 * Wraps another event callback. When an event's isFatalException attribute is Boolean.TRUE, it
 * disables the UI-thread executor, waits on the scheduler for Event, Activity and Popup tasks with
 * a timeout of 1, and re-enables the executor in a finally block. Every event, fatal or not, is
 * then passed to the delegate.
 */
package com.soltefen.mobile.events;

import com.soltefen.mobile.concurrent.TaskScheduler;

public class FatalExceptionHandler implements EventListener.EventCallback {

    public final ServiceHolder services;
    public final EventListener.EventCallback delegate;

    public FatalExceptionHandler(ServiceHolder serviceLocator, EventListener.EventCallback callback){
        services = serviceLocator;
        delegate = callback;
    }

    @Override
    public void handle(EventPayload event) {
        if (Boolean.TRUE.equals(event.attributes.get("isFatalException"))) {
            try {
                services.taskRunner.disable();

                services.eventSink.awaitTasks(1L,
                        TaskScheduler.TaskType.Event, TaskScheduler.TaskType.Activity, TaskScheduler.TaskType.Popup);
            } finally {
                services.taskRunner.enable();
            }
        }
        delegate.handle(event);
    }
}
