/*
 * Queues EventRecord objects for upload on top of BaseEventQueue, turning each EventInfo into a
 * record with a PayloadModel and encrypting sensitive texts and masked gesture controls along the
 * way. A local database store, rebuilt on every configuration load, holds backed-up events:
 * storeEvents writes them, loadEvents reads and deletes them page by page, and buildBulk saves an
 * outgoing batch and keeps its row ids in syncedIds until commitBatch clears them. The latest
 * configuration is attached once to the next eligible event and then dropped. load must run before
 * the storage methods, because storage stays null until then.
 */
package com.soltefen.mobile.events;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.soltefen.mobile.concurrent.TaskScheduler;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.errors.TaskScheduleException;
import com.soltefen.mobile.errors.WrappedCauseRuntimeException;
import com.soltefen.mobile.events2.ClickableView;
import com.soltefen.mobile.events2.EventData;
import com.soltefen.mobile.events2.EventInfo;
import com.soltefen.mobile.events2.EventSynchronizer;
import com.soltefen.mobile.events2.EventImpl;
import com.soltefen.mobile.events2.EventIterable;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.events2.TextInfo;
import com.soltefen.mobile.events3.FeatureToggle;
import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.events3.SensitiveScreenRules;
import com.soltefen.mobile.events3.TerminationAware;
import com.soltefen.mobile.events3.TerminationFlow;
import com.soltefen.mobile.events3.TerminationFlowFactory;
import com.soltefen.mobile.monitor.DeviceStateMonitor;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.payload.GestureEvent;
import com.soltefen.mobile.device.DeviceId;
import com.soltefen.mobile.payload.model.PayloadBuilder;
import com.soltefen.mobile.payload.model.PayloadModel;
import com.soltefen.mobile.secure.EventSink;
import com.soltefen.mobile.secure.ReportDbHelper;
import com.soltefen.mobile.secure.SessionCrawlTask;
import com.soltefen.mobile.secure.StorageHandle;
import com.soltefen.mobile.transport.EventBatcher;
import com.soltefen.mobile.transport.ServiceManager;
import com.soltefen.mobile.config.CompressionConfig;
import com.soltefen.mobile.config.ConfigurationManager;
import com.soltefen.mobile.config.ConfigNode;
import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.config.FeatureSet;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.config.UploadPolicy;
import com.soltefen.mobile.transport.ServiceContract.AgentMetadata;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.SafeJsonObject;
import com.soltefen.mobile.viewstack.ServiceLocator;
import com.soltefen.mobile.viewstack.ViewTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventStore extends BaseEventQueue<EventRecord>
        implements EventSink<EventRecord>
        , LifecycleListener {

    /**
     * Returned by buildBulk for an empty batch: a "NOOP" session marker with an empty id list.
     */
    public static final Pair<String, List<Integer>> noopResult =
            Pair.create("NOOP", Collections.<Integer>emptyList());

    public final Context context;
    public final FeatureSet featureFlags;
    public final TerminationFlowFactory terminationFlowFactory;
    public StorageHandle storage;
    public final ServiceLocator serviceLocator;
    /**
     * Event types that do not carry the pending configuration, except that a userEvent still does
     * unless its action is PageUnload.
     */
    public final Set<EventType> configurationExcludedTypes = new HashSet<>(Arrays.asList(
            EventType.debug, EventType.rawCapture, EventType.userEvent));

    /**
     * Set by load and cleared by buildEvent once it has been attached. configurationType holds
     * node.version(); buildEvent maps 0 to "remote", 1 to "local" and any other value to null,
     * then resets the field to -1.
     */
    public Map<String, Object> configuration;
    public int configurationType = -1;
    public final Collection<String> disabledMetrics = new HashSet<>();

    public String appKey;
    /**
     * Row ids of the last batch saved by buildBulk. nextEventsBulk resends them while the list is
     * non-empty, and commitBatch empties it. The same list object goes into the returned Pair, so
     * clearing it also empties a Pair already handed out.
     */
    public final List<Integer> syncedIds = new ArrayList<>();
    public String syncSessionId = null;
    public String tableName;
    /**
     * Becomes true once any store writes rows, and stays true until a partial load returns fewer
     * rows than it asked for. Partial loads skip the database while it is false.
     */
    public boolean hasPendingEvents;
    public EventBatcher serializer;
    public boolean batchReportingEnabled = false;


    public EventStore(Context context, ViewTypes sm, EventIterable<EventRecord> eventStore,
               UploadPolicy uploadPolicy, EventSynchronizer factory, TerminationFlowFactory terminationFlowFactory,
               TaskScheduler scheduler, AgentMetadata agentMetadata, FeatureSet features,
               DeviceStateMonitor dsm, TerminationAware terminationAware,
               ServiceManager serviceManager, ServiceLocator locator, EventBatcher serializer) {
        super(sm, eventStore, uploadPolicy, factory, serviceManager, scheduler, agentMetadata, dsm, terminationAware);
        this.terminationFlowFactory = terminationFlowFactory;
        this.context = context;
        this.featureFlags = features;
        this.serviceLocator = locator;
        this.serializer = serializer;
    }

    @Override
    public int storeEvents(Collection<EventRecord> events) {
        // The ids collected into this fresh set are discarded; only buildBulk keeps the stored
        // ids.
        final int count = storage.saveEvents(events, new HashSet<>());
        logger.log('d', "%d events were persisted", count);
        // Stays set until a partial load finds no more pending rows.
        hasPendingEvents = hasPendingEvents || count > 0;
        return count;
    }

    @Override
    public Collection<EventRecord> loadEvents(String sessionId, int ratio) {
        // Integer.MAX_VALUE means load everything for the session; any other value is a page size.
        final boolean isPartialRatio = Integer.MAX_VALUE != ratio;
        Collection<EventRecord> events;
        if (!isPartialRatio || hasPendingEvents) {
            // Rows are deleted as soon as they are read, so a later load does not return them
            // again.
            events = storage.getBySession(sessionId, ratio);

            if (!androidx.appcompat.app.m.SdkHelpers.isEmpty(events)) {
                storage.deleteEvents(events);
            }
            if (isPartialRatio) {
                // Example: a ratio of 50 that returns 50 rows keeps the flag true, since more rows
                // may remain. A return of 30 rows or none sets it false, and the next partial load
                // then returns an empty list without querying.
                hasPendingEvents = !androidx.appcompat.app.m.SdkHelpers.isEmpty(events) && events.size() == ratio;
            }
        } else {
            events = Collections.emptyList();
        }
        return events;
    }

    @Override
    public Collection<EventRecord> transformEvents(List<EventRecord> events) {
        try {
            // An IOException from batching is rethrown as WrappedCauseRuntimeException, so callers
            // see an unchecked exception.
            return serializer.createBatches(events, serializer.store);
        } catch (IOException e) {
            throw new WrappedCauseRuntimeException(e);
        }
    }

    @Override
    public void load(ConfigNode node) {
        super.load(node);

        // A shallow copy, so entries later added to or removed from the node's map do not change
        // what is attached.
        configuration = new HashMap<>(node.asMap());
        configurationType = node.version();

        final boolean takeSnapshot = node.getOrDefault("takeSnapshot", true);
        // With snapshots off, pending work is flushed and the snapshot counter is set to -1. Every
        // record already in the queue then clears its visual payload and refreshes its model data,
        // so the change reaches records already queued, not only later ones.
        if (!takeSnapshot) {
            flushPending();
            EventImpl.snapshotCounter = -1;
            Iterator iterator = store.iterator();
            while (iterator.hasNext()) {
                final EventRecord event = (EventRecord) iterator.next();
                event.clearVisualPayload();
                event.refreshModelData();
            }
        }

        // Rebuilt on each load: "cpu" is listed only while monitorMetrics.cpu is false. The set
        // goes into every PayloadModel built after this load.
        disabledMetrics.clear();
        boolean cpuEnabled = node.getOrDefault("monitorMetrics.cpu", true);
        if (cpuEnabled == false) {
            disabledMetrics.add("cpu");
        }

        // diskBackup comes from the base class; a scheduling failure is only logged, and load
        // carries on.
        if (diskBackup) {
            try {
                logger.log('i', "disk backup is permitted. preceding with database crawling task.");
                helper.scheduleTask(new SessionCrawlTask(this, context), TaskScheduler.TaskType.Custom, false, 0L);
            } catch (TaskScheduleException e) {
                logger.logException('e', "failed performing database crawling task", e);
            }
        }

        batchReportingEnabled = featureFlags.isEnabled(FeatureToggle.batchReporting);

        MapConfiguration backupConfig = new MapConfiguration(ConfigurationManager.configMap, ConfigurationManager.configVersion);
        DataProtectionConfig protectionConfig = DataProtectionConfig.getInstance();
        protectionConfig.config = backupConfig;
        // Defaults to 500 when unset. The storage built on the next line replaces the previous
        // one, so the storage methods use the newest limit and protection config.
        int maxBackupEvents = backupConfig.getOrDefault("maxBackupEvents", 500).intValue();
        storage = new com.soltefen.mobile.secure.EventStore(new ReportDbHelper(context), protectionConfig, maxBackupEvents);
    }

    @Override
    public Pair<String, List<Integer>> buildBulk(List<EventRecord> events) {
        // persist the batch locally and keep the stored ids
        syncedIds.clear();
        // An empty batch returns noopResult without touching storage, but syncedIds has already
        // been cleared above.
        if (events.isEmpty()) {
            return noopResult;
        }

        // Fills syncedIds with the stored row ids that the log line and the returned Pair report.
        storage.saveEvents(events, syncedIds);

        // The batch is tagged with the first event's session id. A null id throws
        // IllegalStateException after the rows have already been saved.
        syncSessionId = events.isEmpty() ? null : events.get(0).getSessionId();
        if (syncSessionId == null) {
            throw new IllegalStateException("Unexpected state batch with no session id");
        }
        logger.log('d', "Synced batch for session %s of ids %s to db", syncSessionId, syncedIds);
        return Pair.create(syncSessionId, syncedIds);
    }

    @Override
    public EventRecord buildEvent(EventInfo info) {
        // The service under 20 is the DataProtectionConfig used for every encryption in this
        // method.
        DataProtectionConfig config = serviceLocator.getService(20);

        if (!androidx.appcompat.app.m.SdkHelpers.isEmpty(info.sensitiveViews)) {
            for (TextInfo textInfo : info.sensitiveViews) {
                // Only texts marked isRender get encryptedText. If encryptField returns null for
                // an empty value or a null encryption result, any earlier encryptedText is kept.
                if (textInfo.isRender) {
                    String encrypted = encryptField(config, textInfo.text, textInfo.transformation);
                    if (encrypted != null) {
                        textInfo.encryptedText = encrypted;
                    }
                }
            }
            info.keysSummary = config.getKeysSummary();
        }
        // encrypt the control texts of gestures on sensitive views
        if (info.viewInfo != null && info.viewInfo.masked && info.payload instanceof GestureEvent) {
            GestureEvent event = (GestureEvent) info.payload;
            try {
                SafeJsonObject source = SafeJsonObject.filterJson(event.json, GestureEvent.Builder.KEYS);
                GestureEvent.Builder frBuilder = new GestureEvent.Builder(source);
                String description = encryptField(config, JsonUtils.safeGetString(event.getControl(), "description"), "key1");
                org.json.JSONObject descriptionControl = frBuilder.ensureControl();
                if (descriptionControl instanceof SafeJsonObject) {
                    JsonUtils.safePutString((SafeJsonObject) descriptionControl, "description", description);
                }
                String visualName = encryptField(config, JsonUtils.safeGetString(event.getControl(), "visualName"), "key1");
                org.json.JSONObject visualNameControl = frBuilder.ensureControl();
                if (visualNameControl instanceof SafeJsonObject) {
                    JsonUtils.safePutString((SafeJsonObject) visualNameControl, "visualName", visualName);
                }
                String input = encryptField(config, JsonUtils.safeGetString(event.getControl(), "input"), "key1");
                org.json.JSONObject inputControl = frBuilder.ensureControl();
                if (inputControl instanceof SafeJsonObject) {
                    JsonUtils.safePutString((SafeJsonObject) inputControl, "input", input);
                }
                info.payload = frBuilder.build();
                info.keysSummary = config.getKeysSummary();
            } catch (org.json.JSONException e) {
                throw new WrappedCauseRuntimeException(e);
            }
        }

        PayloadBuilder.Builder builder = new PayloadBuilder.Builder(null);
        builder.appKey = appKey;
        CompressionConfig compression = info.compressionConfig;
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        if (compression != null) {
            deviceInfo.addCompression(compression);
        }
        builder.deviceInfo = deviceInfo.toJson();
        builder.settings = settings.toJson();
        builder.memoryInfo = info.memoryInfo != null ? info.memoryInfo.json : null;
        builder.eventType = info.eventType;
        builder.payload = info.payload != null ? info.payload.toJson() : null;
        if (info.mapPayload != null) {
            builder.mapPayload = info.mapPayload.json;
        }

        // Each clickable becomes {selector, viewId, loc}; the array is attached only when the list
        // is non-empty.
        if (info.clickableViews != null && !info.clickableViews.isEmpty()) {
            final org.json.JSONArray clickables = new org.json.JSONArray();
            for (final ClickableView clickable : info.clickableViews) {
                final org.json.JSONObject clickableJson = new org.json.JSONObject();
                JsonUtils.safePutObject(clickableJson, "selector", clickable.selector);
                JsonUtils.safePutObject(clickableJson, "viewId", clickable.viewId);
                JsonUtils.safePutObject(clickableJson, "loc", JsonUtils.rectToJson(clickable.rect));
                clickables.put(clickableJson);
            }
            builder.clickables = clickables;
        }

        final Collection<TextInfo> textInfos = info.sensitiveViews;

        final boolean renderTexts = info.renderTexts;
        if (!androidx.appcompat.app.m.SdkHelpers.isEmpty(textInfos)) {
            try {
                org.json.JSONArray texts = new org.json.JSONArray();
                for (TextInfo textInfo : textInfos) {
                    org.json.JSONObject jsonObject = textInfo.toJson();
                    texts.put(jsonObject);
                }
                builder.texts = texts;
            } finally {
                textInfos.clear();
                builder.renderTexts = renderTexts;
            }
        }
        builder.sequence = info.sequence;
        builder.screenFlag = info.screenFlag;
        // True when the sensitivity level qualifies or when forceSensitive is set.
        builder.sensitive = SensitiveScreenRules.isSensitiveLevel(info.sensitivityLevel) || info.forceSensitive;
        builder.extraFlag = info.extraFlag;

        HashMap<String, Object> props = new HashMap<>();
        // Example: a pending configuration is attached to a custom or crashReport event, and to a
        // userEvent unless its action is PageUnload. Debug events, rawCapture events and
        // PageUnload userEvents leave it pending for a later event.
        if (!(configuration == null || configuration.isEmpty())
                && (!configurationExcludedTypes.contains(info.eventType) ||
                info.eventType == EventType.userEvent && !info.action.equals(EventAction.PageUnload))) {
            props.put("configuration", configuration);
            String configurationType = null;
            switch (this.configurationType) {
                case 0:
                    configurationType = "remote";
                    break;
                case 1:
                    configurationType = "local";
                    break;
            }
            props.put("configurationType", configurationType);
            // clear to make sure it is sent only once.
            configuration = null;
            this.configurationType = -1;
        }

        if (info.extras != null && !info.extras.isEmpty()) {
            // Extras are added after the configuration, so an extra named "configuration" or
            // "configurationType" overwrites those entries.
            props.putAll(info.extras);
        }

        if (!props.isEmpty()) {
            builder.extras = new org.json.JSONObject(props);
        }

        HashMap<String, Object> deviceState = new HashMap<>();
        deviceState.put("orientation", androidx.appcompat.app.m.SdkHelpers.orientationName(info.orientation));
        PayloadModel model = new PayloadModel(builder,
                deviceState,
                Collections.emptyMap(),
                disabledMetrics);
        // keysSummary was set here only if sensitive texts or a masked gesture were encrypted;
        // otherwise it is whatever info already held.
        return new EventImpl(info.sessionId,info.eventType,info.uuid,model,info.snapshot,info.keysSummary);
    }


    @Override
    public boolean isStoreEnabled() {
        // Reflects the batchReporting feature flag as read by the last load, and is false before
        // any load.
        return batchReportingEnabled;
    }

    @Override
    public void onConfigUpdate(ServiceLocator serviceLocator) {
        // Services 22 and 6 supply the DeviceId and the Context. The table name comes from the
        // device uuid, and appKey, which is copied into every later buildEvent payload, comes from
        // the device id.
        DeviceId deviceId = serviceLocator.getService(22);
        tableName = deviceId.getUuid();
        appKey = deviceId.getDeviceId((Context) serviceLocator.getService(6));
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEventsHandled(List<EventRecord> eventRecords, EventInfo eventInfo, boolean shouldSnapshot) {
        // The new record is appended to the caller's list before the termination flow runs over
        // the whole list.
        eventRecords.add(buildEvent(eventInfo));
        terminationFlowFactory.create(eventRecords, shouldSnapshot).onTerminate();
    }

    @Override
    public void onStop() {
    }

    @Override
    public Pair<String, List<Integer>> nextEventsBulk() throws IllegalStateException {
        if (!syncedIds.isEmpty()) {
            // if there are items that were stored locally in db then, batch should include them.
            return Pair.create(syncSessionId, syncedIds);
        }
        return super.nextEventsBulk();
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void commitBatch() {
        // Emptying syncedIds lets nextEventsBulk fall back to the base class for the next batch.
        syncedIds.clear();
    }

    /**
     * Returns null for an empty value or when encryption yields null. Otherwise it wraps the
     * Base64 text, with no line breaks, in a marker: an encoding "QUJD" becomes "__ENC_QUJD_".
     */
    public final String encryptField(DataProtectionConfig config, String value, String groupId) {
        String payload = null;
        if (!TextUtils.isEmpty(value)) {
            byte[] bytes = config.encryptWithGroup(value, groupId);
            if (bytes != null) {
                String encrypted = Base64.encodeToString(bytes, Base64.NO_WRAP);
                if (encrypted != null) {
                    payload = String.format("__ENC_%s_", encrypted);
                }
            }
        }
        return payload;
    }
}
