/*
 * Holds the UI-thread executor and the task scheduler that FatalExceptionHandler disables and
 * waits on when it handles a fatal exception.
 */
package com.soltefen.mobile.events;

import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.concurrent.UiThreadExecutor;

public class ServiceHolder {

    public final UiThreadExecutor taskRunner;
    public final TaskScheduler eventSink;

    public ServiceHolder(UiThreadExecutor ruleRunner, TaskScheduler eventSink) {
        this.taskRunner = ruleRunner;
        this.eventSink = eventSink;
    }

}
