/*
 * Counterpart of the androidx registrar for platform android.app fragments. register adds, and
 * unregister removes, one shared PlainFragmentCallbacks instance on the activity's
 * FragmentManager, nested fragments included. Both steps act only on API 26 (Android O) or later,
 * run under a lock on this class, and log any Throwable instead of throwing it.
 */
package com.soltefen.mobile.viewhook;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;

import com.soltefen.mobile.events3.FragmentEventDispatcher;
import com.soltefen.mobile.events3.PlainFragmentCallbacks;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;

public class PlainFragmentRegistrar {
    public static final Logger LOG = LoggerFactory.getLogger(PlainFragmentRegistrar.class);
    /**
     * Weak cache of the shared callbacks. Once they are collected, register creates a new instance
     * and unregister has nothing to remove.
     */
    public static WeakReference<Object> cachedListener = new WeakReference<>(null);

    public static void register(Activity activity, FragmentEventDispatcher eventDispatcher, Boolean pageLess) {
        int currentApiVersion = Build.VERSION.SDK_INT;
            synchronized (PlainFragmentRegistrar.class) {
                LOG.log('d',"trying to register androidx fragment life cycle callbacks, activity: %s", activity.getLocalClassName());
                // FragmentManager.registerFragmentLifecycleCallbacks was added in API 26, so older
                // devices skip registration entirely.
                if (currentApiVersion >= Build.VERSION_CODES.O) {
                    try {
                        LOG.log('d',"trying to register plain fragment life cycle callbacks, activity: %s", activity.getLocalClassName());
                        Object listener = cachedListener.get();
                        PlainFragmentCallbacks callbacks;
                        // pageLess and eventDispatcher take effect only when a new instance is
                        // built. For example, a call with pageLess FALSE after one with TRUE
                        // reuses the instance created with TRUE.
                        if(listener!=null){
                            callbacks = (PlainFragmentCallbacks)listener;
                        }else{
                            // With the page-less flag (FragmentHookInitializer passes TRUE) the lifecycle's own fragment is left out.
                            callbacks = new PlainFragmentCallbacks(eventDispatcher, pageLess);
                            cachedListener = new WeakReference<Object>(callbacks);
                        }
                        // Activity.getFragmentManager returns the platform manager, which is
                        // separate from any androidx support manager.
                        FragmentManager fragmentManager = activity.getFragmentManager();

                        if(fragmentManager!=null) {
                            fragmentManager.registerFragmentLifecycleCallbacks(callbacks, true);
                        }
                    } catch (Throwable e) {
                        LOG.log('i', "Could not register plain fragment life cycle callbacks ,activity: %s", activity.getLocalClassName());
                    }
                }
            }
    }

    public static void unregister(Activity unregisteredActivity) {
        int currentApiVersion = Build.VERSION.SDK_INT;
            synchronized (PlainFragmentRegistrar.class) {
                if (currentApiVersion >= Build.VERSION_CODES.O) {
                    try {
                        Object listener = cachedListener.get();
                        // Removal works only through the cached instance; callbacks registered
                        // through an instance that has since been collected cannot be reached
                        // here.
                        if(listener!=null){
                            PlainFragmentCallbacks callbacks = (PlainFragmentCallbacks)listener;
                            LOG.log('d', "trying to Unregister plain fragment life cycle callbacks ,activity: %s", unregisteredActivity.getLocalClassName());
                            FragmentManager fragmentManager = unregisteredActivity.getFragmentManager();
                            if(fragmentManager!=null) {
                                fragmentManager.unregisterFragmentLifecycleCallbacks(callbacks);
                            }
                        }
                    }catch (Throwable e) {
                        LOG.log('i', "Could not unregister V4 fragment life cycle callbacks ,activity: %s", unregisteredActivity.getLocalClassName());
                    }
                }
            }
    }
}
