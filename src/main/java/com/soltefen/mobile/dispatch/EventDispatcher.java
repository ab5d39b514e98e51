/*
 * Sends a list of events one at a time through the Transmitter, stops at the first failure, and
 * returns a DispatchResult with counts and timings. An optional converter chooses which events to
 * send; without one the list passes through unchanged. Only after a fully successful pass, and
 * only when a listener is set, are the sent events saved to local storage using settings from
 * ConfigurationManager.
 */
package com.soltefen.mobile.dispatch;

import android.content.Context;

import com.soltefen.mobile.events2.EventData;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.secure.EventStore;
import com.soltefen.mobile.secure.ReportDbHelper;
import com.soltefen.mobile.transport.RequestDispatcher;
import com.soltefen.mobile.transport.Transmitter;
import com.soltefen.mobile.config.ConfigurationManager;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.util.Converter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class EventDispatcher<D extends EventData> extends AbstractDispatcher<D> implements Converter {
    public static final Logger log = LoggerFactory.getLogger(EventDispatcher.class);
    public final Listener<D> listener;
    public final Converter<List<D>, Collection<D>> converter;

    public EventDispatcher(Context context, Transmitter eventSender) {
        this(context,eventSender,null,null);
    }

    public EventDispatcher(Context context, Transmitter eventSender, Listener<D> listener, Converter<List<D>, Collection<D>> converter) {
        super(context,eventSender);
        this.listener = listener;
        // With no converter, the dispatcher itself converts, and its convert returns the list
        // unchanged.
        this.converter = converter == null ? this : converter;
    }

    @Override
    public DispatchResult sendEvents(List<D> events) {
        // Events dropped by the converter are not sent, counted or backed up.
        Collection<D> selected = converter.convert(events);

        log.log('d', "DispatchEventsRequest : " + "events total num: " + selected.size());
        D eventObject;

        int eventsSize = 0;
        long totalResponseTime = 0;
        int eventsCount = 0;
        for (Iterator<D> it = selected.iterator(); it.hasNext(); ) {
            eventObject = it.next();
            // Timing starts just before send, so the pause below is not included in durationMs.
            long startTimeMs = System.currentTimeMillis();
            boolean sendMessageSucceeded = eventObject.send(eventSender);
            if (!sendMessageSucceeded) {
                log.log('e', "Failed sending Message event object to acmeanalytics server");
            }
            if (!sendMessageSucceeded) {
                log.log('w', "Failed sending event %s to server", eventObject);
                // The returned count is the number of events sent before this one; those earlier
                // sends are not backed up.
                return new DispatchResult(false, eventsCount);
            } else {
                int eventKind = eventObject.getKind();
                // Only events of kind 1 count towards size and response time
                if (eventKind == 1) {
                    long requestTime = System.currentTimeMillis() - startTimeMs;
                    totalResponseTime += requestTime;
                    eventsSize += eventObject.byteSize();
                }
                eventsCount++;
                // Pause briefly after every ten sent events
                if(eventsCount % 10 == 0){
                    try{
                        Thread.sleep(500);
                    }catch (InterruptedException e){
                        // Restoring the interrupt flag lets callers see the interruption; the
                        // partial count is reported as a failure.
                        Thread.currentThread().interrupt();
                        return new DispatchResult(false, eventsCount);
                    }
                }
            }
        }
        // Backup runs only after every event was sent; the listener must also be a
        // RequestDispatcher.ContextHolder, or the cast below throws ClassCastException.
        if (listener != null) {
            // Back up the sent events in local storage
            Context context = ((RequestDispatcher.ContextHolder) listener).context;
            MapConfiguration configuration = new MapConfiguration(ConfigurationManager.configMap, ConfigurationManager.configVersion);
            DataProtectionConfig protectionConfig = DataProtectionConfig.getInstance();
            // This replaces the configuration on the shared DataProtectionConfig instance, which
            // every other getInstance caller also sees.
            protectionConfig.config = configuration;
            // The backup cap comes from the maxBackupEvents setting and falls back to 500.
            int maxBackupEvents = configuration.getNumber("maxBackupEvents", 500).intValue();
            new EventStore(new ReportDbHelper(context), protectionConfig, maxBackupEvents).saveEvents((Collection) selected, new HashSet<>());
        }
        // Example: 25 kind-1 events of 100 bytes each all succeed, with pauses after the 10th and
        // 20th. The result has count 25, size 2500 and a durationMs that sums only the send times,
        // cast to int.
        DispatchResult result = new DispatchResult(true,eventsCount,eventsSize, (int) totalResponseTime);
        return result;
    }

    @Override
    public Object convert(Object data) {
        // Identity conversion: the list is returned as given, and a non-List argument throws
        // ClassCastException.
        return (List) data;
    }

    public static interface Listener<D extends EventData> {
    }
}
