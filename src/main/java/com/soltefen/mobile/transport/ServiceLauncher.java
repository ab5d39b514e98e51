package com.soltefen.mobile.transport;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Starts work on one JobIntentService class through JobIntentService's enqueuer.
 */
public class ServiceLauncher implements ServiceConnector.ServiceStarter {

    public final Class<? extends Service> serviceClass;

    /**
      * Create an instance of  {@link ServiceLauncher}
      * @param serviceClass  the service class to start
     */
    public ServiceLauncher(Class<? extends Service> serviceClass){
        this.serviceClass = serviceClass;
    }

    /**
     * enqueue  work on the provided service
     * @param context an instance  of a Context
     * @param work       intent representing work
     */
    @Override
    public void enqueue(Context context, Intent work){
        ComponentName component = new ComponentName(context, serviceClass);
        // Null work is rejected before anything is enqueued.
        if (work == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        // enqueueWork looks up the enqueuer, checks the job id 4859 and enqueues under one lock.
        JobIntentService.enqueueWork(context, component, 4859, work);
    }

    @Override
    public Intent createIntent(Context context) {
        return new Intent(context,serviceClass);
    }
}
