package com.soltefen.mobile.transport;

import android.content.Context;
import android.content.Intent;

import com.soltefen.mobile.SoltefenService;

/**
 * {@link ServiceConnector.ServiceStarter} implementation used for starting the {@link SoltefenService} service instance.
 */
public class DefaultServiceStarter implements ServiceConnector.ServiceStarter {
    /**
     * {@inheritDoc}
     */
    @Override
    public void enqueue(Context context, Intent intent) {
        // The service is started directly, with the explicit SoltefenService intent built by
        // createIntent.
        context.startService(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Intent createIntent(Context context) {
        return new Intent(context, SoltefenService.class);
    }
}
