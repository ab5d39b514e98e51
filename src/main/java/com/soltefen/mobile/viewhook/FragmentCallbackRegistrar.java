/*
 * Adds and removes androidx fragment lifecycle callbacks on an activity's support FragmentManager.
 * Both methods lock on the class and share one FragmentCallbacks instance through a weak static
 * cache. Every activity registered while that instance is reachable gets the same object, and
 * unregister can only remove that object. Failures, including an activity that is not a
 * FragmentActivity, are caught and logged rather than thrown.
 */
package com.soltefen.mobile.viewhook;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.soltefen.mobile.events3.FragmentCallbacks;
import com.soltefen.mobile.events3.FragmentEventDispatcher;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;

/**
 * Registration and unregistration of androidx fragment life cycle callbacks for an activity.
 */
public class FragmentCallbackRegistrar {

    public static final Logger LOG = LoggerFactory.getLogger(FragmentCallbackRegistrar.class);
    /**
     * Weak, so once nothing else references the callbacks they can be collected, and the next
     * register builds a fresh instance.
     */
    public static WeakReference<Object> cachedListener = new WeakReference<>(null);

    public static void register(Activity context, FragmentEventDispatcher eventDispatcher) {
            // The lock keeps the read-and-replace of cachedListener from interleaving with another
            // register or unregister.
            synchronized (FragmentCallbackRegistrar.class) {
                LOG.log('d',"trying to register androidx fragment life cycle callbacks, activity: %s", context.getLocalClassName() );
                try {
                    Object listener = cachedListener.get();
                    FragmentCallbacks callbacks;
                    // While the cached instance lives, the eventDispatcher argument is ignored.
                    // For example, a second activity registered with a different dispatcher still
                    // gets callbacks bound to the first one.
                    if(listener!=null){
                        callbacks = (FragmentCallbacks)listener;
                    }else{
                        callbacks=new FragmentCallbacks(eventDispatcher);
                        cachedListener = new WeakReference<Object>(callbacks);
                    }
                    // The cast throws ClassCastException for a plain Activity; the Throwable
                    // handler below logs it and the method returns normally.
                    FragmentManager manager = ((FragmentActivity)context).getSupportFragmentManager();
                    if(manager!=null) {
                        // Registered recursively, so child fragments are reported too.
                        manager.registerFragmentLifecycleCallbacks(callbacks, true);
                        LOG.log('i', "registered androidx fragment life cycle callbacks!! ,activity: %s", context.getLocalClassName());
                    }
                    LOG.log('i', "Fragment activity %s wasn't hooked as fragment manager is null", context.getLocalClassName());
                }catch (Throwable io){
                    LOG.log('i', "Could not register androidx fragment life cycle callbacks ..,activity: %s", context.getLocalClassName());
                }
            }
    }

    public static void unregister(Activity activity) {
            synchronized (FragmentCallbackRegistrar.class) {
                LOG.log('d',"trying to Unregister androidx fragment life cycle callbacks ,activity: %s", activity.getLocalClassName() );
                try {
                    Object listener=cachedListener.get();
                    // If the cached callbacks were already collected, or never created, nothing is
                    // unregistered.
                    if(listener!=null){
                        FragmentCallbacks callbacks=(FragmentCallbacks)listener;
                        FragmentManager manager = ((FragmentActivity)activity).getSupportFragmentManager();
                        if(manager!=null) {
                            LOG.log('i', "Unregistering androidX fragment lifecycle listener %s from activity %s",callbacks,activity.getLocalClassName());
                            // Identity comparison: only the cached instance is removed.
                            manager.unregisterFragmentLifecycleCallbacks(callbacks);
                        }
                    }
                    LOG.log('d', "Activity %s does not have fragment listener, not unregistering", activity.getLocalClassName());
                } catch (Throwable i) {
                    LOG.log('i', "Could not unregister androidx fragment life cycle callbacks ,activity: %s", activity.getLocalClassName() );
                }
            }
    }

}
