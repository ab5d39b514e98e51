package com.soltefen.mobile.transport;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Starts work on one service class through WorkService's enqueuer.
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
        // Holding WorkService.LOCK keeps the enqueuer lookup and the enqueue together, so other
        // holders of the lock cannot run in between.
        synchronized (WorkService.LOCK) {
            // The same job id 4859 is passed to both the lookup and ensureJobId.
            WorkService.WorkEnqueuer enqueuer = WorkService.getWorkEnqueuer(context, component, true, 4859);
            enqueuer.ensureJobId(4859);
            enqueuer.enqueue(work);
        }
    }

    @Override
    public Intent createIntent(Context context) {
        return new Intent(context,serviceClass);
    }
}
