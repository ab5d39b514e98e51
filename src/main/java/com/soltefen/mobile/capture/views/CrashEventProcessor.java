/*
 * Turns a crash event into a CrashEvent payload. Events from other triggers pass through
 * untouched, and a crash event with no throwable is discarded. Otherwise the exception class name,
 * its message, its stack trace without the first line, the current thread's name and a snapshot of
 * every thread's stack are gathered. These are stored on event.payload together with five string
 * fields read once in the constructor. ThreadSnapshot carries each thread's name, state and
 * formatted frames.
 */
package com.soltefen.mobile.capture.views;

import android.content.Context;

import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventTriggers.Trigger;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.payload.CrashEvent;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.util.ResourceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CrashEventProcessor extends EventProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(CrashEventProcessor.class);

    public final String uuid, taskVersion, sdkVersionName, enableR8, enableR8FullMode;

    /**
     * Reads the app version and four string resources once, so every crash processed by this
     * instance carries the same values.
     */
    public CrashEventProcessor(ServiceLocator config) {
        super();
        Context context = config.getService(6);
        DeviceInfo deviceInfo = config.getService(13);
        sdkVersionName = deviceInfo.getAppVersion();
        uuid = ResourceUtils.getStringResource(context, "GLASSBOX_UUID");
        taskVersion = ResourceUtils.getStringResource(context, "GLASSBOX_TASK_VERSION");
        enableR8 = ResourceUtils.getStringResource(context, "GLASSBOX_EnableR8");
        enableR8FullMode = ResourceUtils.getStringResource(context, "GLASSBOX_EnableR8FullMode");
    }


    @Override
    public EventProcessor.ProcessResult evaluate(EventInfo event, Trigger trigger) {
        // Returning Processed instead of Discard lets non-crash events continue unchanged.
        if (Trigger.Crash != trigger) {
            return ProcessResult.Processed;
        }
        Throwable crashData = event.throwable;
        if(crashData == null){
            LOG.log('e', "Throwable object is null, aborting...");
            return ProcessResult.Discard;
        }
        LOG.logThrowable('d', "Processing application crash for throwable object", crashData);

        String exceptionName = crashData.getClass().getCanonicalName();
        String exceptionMessage = crashData.getMessage();
        // the first line of the printed stack trace is dropped
        String stackTrace;
        StringWriter sw = new StringWriter();
        crashData.printStackTrace(new PrintWriter(sw));
        String fullTrace = sw.toString();
        // When the trace has no newline, indexOf gives -1 and the +1 makes it 0, so the whole text
        // is kept; "X: msg\n\tat a.b(c)" becomes "\tat a.b(c)".
        stackTrace = fullTrace.substring(fullTrace.indexOf("\n")+1);
        // event.currentThread must be set for crash events, or this throws NullPointerException.
        String currentThreadName = event.currentThread.getName();


        Map<Thread, StackTraceElement[]> eventThreads = event.allStackTraces;
        List<ThreadSnapshot> allThreads = new ArrayList<>();
        // A null map leaves allThreads empty rather than failing the crash report.
        if (eventThreads != null) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : eventThreads.entrySet()) {
                Thread th = entry.getKey();
                StackTraceElement[] entryTrace = entry.getValue();
                StringBuilder traceBuilder = new StringBuilder();
                // Each frame ends with a newline, so a thread with no frames gets an empty trace
                // string.
                for (StackTraceElement element : entryTrace) {
                    traceBuilder.append(element.toString()).append("\n");
                }
                allThreads.add(new ThreadSnapshot(th.getName(), th.getState().name(), traceBuilder.toString()));
            }
        }

        CrashEvent crashEvent = new CrashEvent(exceptionName, exceptionMessage, stackTrace, currentThreadName, allThreads,
                event.crashSource, event.crashState, event.crashMetadata);
        // These five fields are attached to every crash event, even when a resource lookup gave
        // back an empty or null value.
        crashEvent.addField("uuid", uuid);
        crashEvent.addField("glassboxTaskVersion", taskVersion);
        crashEvent.addField("versionName", sdkVersionName);
        crashEvent.addField("enableR8", enableR8);
        crashEvent.addField("enableR8FullMode", enableR8FullMode);
        event.payload = crashEvent;
        LOG.log('d', "handle crashEvent=%s", crashEvent);
        return ProcessResult.Processed;
    }



    /**
     * Plain per-thread record with mutable public fields, filled once from Thread.getName, the
     * Thread.State constant name and the joined frames.
     */
    public static class ThreadSnapshot {
        public String threadName, threadState, stackTrace;
        public ThreadSnapshot(String name, String state, String stacktrace){
            this.threadName = name;
            this.stackTrace = stacktrace;
            this.threadState = state;
        }
    }
}
