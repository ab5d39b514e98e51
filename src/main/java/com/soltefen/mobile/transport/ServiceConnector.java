/*
 * Sends work to a background service through a ServiceStarter and routes each reply back to the
 * callback waiting for it. A caller registers a callback under a task token, builds the intent
 * with createRequestIntent and launches it; each token owns one slot in pendingCallbacks, so at
 * most one request per token is outstanding. Replies arrive on a dedicated HandlerThread through
 * ResultHandler, which also reports security breaches and merges returned header values into the
 * agent metadata.
 */
package com.soltefen.mobile.transport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.soltefen.mobile.events3.LifecycleListener;
import com.soltefen.mobile.viewstack.ServiceLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ServiceConnector implements
        ServiceContract,
        LifecycleListener {

    public ResultReceiver resultReceiver;
    public final ServiceContract.AgentMetadata agentMetadata;
    public final Context context;
    public final ServiceStarter starter;
    public final HandlerThread handlerThread;
    public SecurityBreachListener breachListener;
    /**
     * One slot per requestTypes entry, indexed by task token; null means free.
     */
    public final AtomicReferenceArray<ServiceCallback> pendingCallbacks;

    public ServiceConnector(Context context,
                            ServiceContract.AgentMetadata agentMetadata,
                            ServiceStarter serviceLauncher,
                            SecurityBreachListener breachListener) {
        this.context = context;
        this.agentMetadata = agentMetadata;
        this.pendingCallbacks = new AtomicReferenceArray<>(ServiceContract.requestTypes.length);
        this.starter = serviceLauncher;
        // Replies are delivered on this thread's looper, so callbacks run there rather than on the
        // thread that launched the request.
        this.handlerThread = new HandlerThread("SoltefenService.Handler");
        handlerThread.start();
        this.resultReceiver = new ResultHandler(new Handler(handlerThread.getLooper()));
        this.breachListener = breachListener;
    }

    @Override
    public void onConfigUpdate(ServiceLocator serviceLocator) {
    }

    @Override
    public void onStart() {
        // Drops every registered callback without notifying it, so a reply to a request still in
        // flight finds no callback.
        for (int i = 0; i < pendingCallbacks.length(); i++) {
            pendingCallbacks.set(i, null);
        }
    }

    @Override
    public void onStop() {

    }


    public final void launchService(int taskToken, Intent intent) {
       try {
           // Any exception from the starter frees the slot and passes the error to the callback
           // registered for this token.
           starter.enqueue(context, intent);
       }catch (Exception e){
            ServiceCallback callback = pendingCallbacks.getAndSet(taskToken, null);
            if(callback != null) {
                callback.onError(e);
            }
       }
    }

    public final void registerCallback(int taskToken, ServiceCallback callback) {
        // A null callback registers nothing and leaves the slot free.
        if (null == callback) {
            return;
        }
        // Claims the slot only when it is free; a token outside 0 to 5 fails with
        // IndexOutOfBoundsException.
        if (!pendingCallbacks.compareAndSet(taskToken, null, callback)) {
            throw new RejectedExecutionException(String.format("Service already processing task %s with registered service callback", taskToken));
        }
    }

    public final Intent createRequestIntent(int taskToken) {
        Intent intent = starter.createIntent(context);
        intent.putExtra("Request", taskToken);
        intent.putExtra("receiver", resultReceiver);
        // The metadata object must also implement Parcelable, otherwise this cast throws
        // ClassCastException.
        intent.putExtra("agentMetadata", (Parcelable) agentMetadata);
        return intent;
    }

    public interface ServiceStarter{
        void enqueue(Context context, Intent work);
        Intent createIntent(Context context);
    }

    public static class BundleResult implements ServiceResult {
        public final Bundle bundle;
        public BundleResult(Bundle bundle){
            this.bundle = bundle;
        }
    }

    public class ResultHandler extends ResultReceiver {

        public ResultHandler(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int statusCode, Bundle results) {
            // Other status codes are ignored and leave the slot occupied.
            if (85492 == statusCode) {
                int taskToken = results.getInt("Request", -1);
                boolean securityBreach = results.getBoolean("securityBreach", false);
                if (securityBreach) {
                    if (null != breachListener) {
                        breachListener.onSecurityBreach();
                    }
                    // Because the slot is cleared here, the getAndSet below returns null and a
                    // breach reply never reaches onResult.
                    pendingCallbacks.getAndSet(taskToken, null);
                }
                Bundle token = results.getBundle("token");
                if (null != token) {
                    Map<String, String> headers = new HashMap<>();
                    // Each key is read as a string, and the values are merged into the metadata's
                    // extras, which requires the metadata to be a SessionData.
                    for (String key : token.keySet()) {
                        headers.put(key, token.getString(key));
                    }
                    if (!headers.isEmpty()) {
                        ((SessionData)agentMetadata).extras.putAll(headers);
                    }
                }
                // The slot is freed before the callback runs, so the callback can register a new
                // request for the same token.
                ServiceCallback previous =  pendingCallbacks.getAndSet(taskToken, null);
                if(null != previous) {
                    previous.onResult(new BundleResult(results));
                }
             }
        }
    }
}
