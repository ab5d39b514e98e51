package com.soltefen.mobile;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.soltefen.mobile.config.DataProtectionConfig;
import com.soltefen.mobile.config.MapConfiguration;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.events2.EventRecord;
import com.soltefen.mobile.events2.ParcelableEvent;
import com.soltefen.mobile.events2.SizePolicy;
import com.soltefen.mobile.secure.EventStore;
import com.soltefen.mobile.secure.ReportDbHelper;
import com.soltefen.mobile.transport.ServiceManager;
import com.soltefen.mobile.transport.SessionData;
import com.soltefen.mobile.transport.WorkRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The SDK's background service. Each Intent from ServiceConnector is one request: its events (or,
 * for request 1, the ids of events stored for a session) go through ServiceManager, and the outcome
 * goes back on the request's ResultReceiver with code 85492.
 */
public class SoltefenService extends IntentService {

    public ServiceManager serviceManager;

    public SoltefenService() {
        super("SoltefenService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceManager = new ServiceManager(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int token = intent.getIntExtra("Request", -1);
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        SessionData metadata = intent.getParcelableExtra("agentMetadata");
        List<EventRecord> events = new ArrayList<>();
        if (token == 1) {
            MapConfiguration config = serviceManager.getService(11);
            DataProtectionConfig protection = serviceManager.getService(20);
            EventStore store = new EventStore(new ReportDbHelper(this), protection, config.getNumber("maxBackupEvents", 500).intValue());
            Collection<EventRecord> stored = store.getBySession(intent.getStringExtra("session"), Integer.MAX_VALUE);
            List<Integer> ids = intent.getIntegerArrayListExtra("event_ids");
            if (stored != null && ids != null) {
                for (EventRecord event : stored) {
                    if (ids.contains(event.getOrdinal())) {
                        events.add(event);
                    }
                }
            }
        } else {
            ArrayList<ParcelableEvent> parcels = intent.getParcelableArrayListExtra("events");
            if (parcels != null) {
                for (ParcelableEvent parcel : parcels) {
                    if (parcel != null) {
                        events.add(parcel.event);
                    }
                }
            }
        }
        DispatchResult result = serviceManager.performRequest(new WorkRequest<>(token, events), metadata,
                SizePolicy.fromSettings(serviceManager.getService(11)));
        Bundle results = new Bundle();
        results.putInt("Request", token);
        results.putBoolean("result", result.success);
        results.putInt("completedEvents", result.eventCount);
        results.putInt("duration", result.durationMs);
        results.putInt("size", result.eventSize);
        results.putBoolean("securityBreach", result.retryable);
        if (serviceManager.sessionTokens != null) {
            Bundle tokens = new Bundle();
            for (Map.Entry<String, String> entry : serviceManager.sessionTokens.entrySet()) {
                tokens.putString(entry.getKey(), entry.getValue());
            }
            results.putBundle("token", tokens);
        }
        if (receiver != null) {
            receiver.send(85492, results);
        }
    }
}
