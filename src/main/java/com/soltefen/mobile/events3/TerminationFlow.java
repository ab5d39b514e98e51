/*
 * Handles pending events when the app terminates: onTerminate schedules this object on the
 * TaskScheduler, and run then either sends the events or writes them to an EventStore on disk that
 * is created on first use. The choice depends on the network type, the networkRequired flag, and
 * the "diskBackup" and "crashRecording.reportAllEventsOnCrash" settings. In crash-only mode it
 * sends just the last element of pendingEvents and backs up the rest.
 */
package com.soltefen.mobile.events3;

import android.content.Context;

import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.NetworkType;
import com.soltefen.mobile.transport.RequestDispatcher;
import com.soltefen.mobile.transport.SecurityBreachHandler;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.ConfigurationManager;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.dispatch.AbstractDispatcher;
import com.soltefen.mobile.secure.EventStore;
import com.soltefen.mobile.secure.ReportDbHelper;
import com.soltefen.mobile.secure.StorageHandle;
import com.soltefen.mobile.concurrent.TaskScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TerminationFlow implements TerminationAware,
        Runnable {

    public static final Logger LOG = LoggerFactory.getLogger(TerminationFlow.class);

    public final TaskScheduler scheduler;
    public final ConfigNode config;
    /**
     * Used only after a cast to RequestDispatcher in run, so the object passed here must be one.
     */
    public final SecurityBreachHandler eventStore;
    /**
     * run works on this list directly; in crash-only mode it must be non-empty, since remove(size
     * - 1) takes its last element out.
     */
    public final List<EventRecord> pendingEvents;
    public final Context context;
    public boolean networkRequired;
    public StorageHandle eventBackup;

    public TerminationFlow(TaskScheduler scheduler, ConfigNode config, SecurityBreachHandler eventStore, List<EventRecord> pendingEvents, boolean requiresNetwork, Context context) {
        this.scheduler = scheduler;
        this.config = config;
        this.eventStore = eventStore;
        this.pendingEvents = pendingEvents;
        networkRequired = requiresNetwork;
        this.context = context;
    }

    @Override
    public void onTerminate() {
        try {
            // run executes on the scheduler rather than on the calling thread; if scheduling
            // fails, nothing is sent or saved.
            scheduler.scheduleDelayed(this, TaskScheduler.TaskType.Custom, true, 0L, true, TimeUnit.MILLISECONDS, 3L);
        } catch (TaskScheduleException e) {
            LOG.logException('e', "Could not schedule application termination flow due to exception", e);
        }
    }


    public final int backupEvents(Collection<EventRecord> events) {
        // the backup storage is created lazily, only when events have to be written to disk
        if (eventBackup == null) {
            // Built once per instance, from the configuration map and version current at that
            // moment, and set as the config of the object DataProtectionConfig.getInstance
            // returns.
            MapConfiguration configNode = new MapConfiguration(ConfigurationManager.configMap, ConfigurationManager.configVersion);
            DataProtectionConfig dataProtectionConfig = DataProtectionConfig.getInstance();
            dataProtectionConfig.config = configNode;
            // Passed to the EventStore as its limit, 500 when "maxBackupEvents" is not set.
            int maxBackupEvents = configNode.getOrDefault("maxBackupEvents", 500).intValue();
            eventBackup = new EventStore(new ReportDbHelper(context), dataProtectionConfig, maxBackupEvents);
        }
        return eventBackup.saveEvents(events, new HashSet<>());
    }

    @Override
    public void run() {
        boolean connectionDown;
        NetworkType connectionType = androidx.appcompat.app.m.SdkHelpers.networkType(context);
        // An Unknown network type is treated as connected, so the events are sent.
        if (NetworkType.Unknown == connectionType) {
            LOG.log('w', "Can't evaluate connection state due to lack of permissions, assuming connection is up.");
            connectionDown = false;
        } else {
            // For any known type, events go to disk when networkRequired is false or the type is
            // NotConnected; only networkRequired true with a connected type sends them.
            connectionDown = !networkRequired || connectionType.equals(NetworkType.NotConnected);
        }

        if (connectionDown) {
            LOG.log('w', "connection is unavailable, can't send events... ");
            // Backup defaults to on; with "diskBackup" set to false, the events are neither sent
            // nor saved here.
            if (config.getOrDefault("diskBackup", Boolean.TRUE).booleanValue()) {
                LOG.log('d', "saving events to disk (including crash event");
                int eventsSaved = backupEvents(pendingEvents);
                LOG.log('i', "%d events were written to the database as part of the app termination flow", eventsSaved);
            }
        } else {
            if (config.getNode("crashRecording").getOrDefault("reportAllEventsOnCrash", Boolean.FALSE).booleanValue()) {
                LOG.log('d', "sending all events before terminating application");
                ((RequestDispatcher) eventStore).getAsyncHandler(5).sendEvents(pendingEvents);
            } else {
                LOG.log('d', "sending crash event only...");
                AbstractDispatcher dispatcher = ((RequestDispatcher) eventStore).getAsyncHandler(5);
                // The last event should be Crash event
                int eventsSent = pendingEvents.size();
                // With 4 pending events, index 3 is removed and sent alone, leaving 3 in the list
                // for the backup below.
                EventRecord crashEvent = pendingEvents.remove(eventsSent - 1);
                List<EventRecord> crashCollection = new ArrayList<>();
                crashCollection.add(crashEvent);
                dispatcher.sendEvents(crashCollection);
                // The backup is skipped when the crash event was the only one or when "diskBackup"
                // is false.
                if (pendingEvents.size() > 0 && config.getOrDefault("diskBackup", Boolean.TRUE).booleanValue()) {
                    LOG.log('d', "saving remaining of the events to disk");
                    int eventsSaved = backupEvents(pendingEvents);
                    LOG.log('i', "%d events were written to the database as part of the app termination flow", eventsSaved);
                }
            }
        }
    }
}
