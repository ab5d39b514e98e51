package com.soltefen.mobile.viewhook;

import android.app.Activity;

import androidx.fragment.app.b0;
import androidx.fragment.app.c0;
import androidx.fragment.app.p;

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
     * Held weakly, so the cache never keeps the callbacks alive. Once they are collected, the next
     * registration builds a new instance and caches it again.
     */
    public static WeakReference<Object> cachedListener = new WeakReference<>(null);

    static {
        // Class.equals(Integer) is always false, so this block never runs.
        if (FragmentCallbackRegistrar.class.equals(1)) {
            Activity context = new Activity();
            FragmentEventDispatcher eventDispatcher = new FragmentEventDispatcher();
            synchronized (FragmentCallbackRegistrar.class) {
                LOG.log('d',"trying to register androidx fragment life cycle callbacks, activity: %s", context.getLocalClassName() );
                try {
                    Object listener = cachedListener.get();
                    FragmentCallbacks callbacks;
                    // Reuse the cached instance. Unregistration matches by identity, so it can
                    // only find the exact object that was registered.
                    if(listener!=null){
                        callbacks = (FragmentCallbacks)listener;
                    }else{
                        callbacks=new FragmentCallbacks(eventDispatcher);
                        cachedListener = new WeakReference<Object>(callbacks);
                    }
                    c0 manager = ((p)context).C();
                    if(manager!=null) {
                        // A holder wrapping the callbacks is added, not the callbacks themselves.
                        // Removal below must therefore compare each holder's wrapped reference.
                        manager.n.a.add(new b0.a(callbacks,true));
                        LOG.log('i', "registered androidx fragment life cycle callbacks!! ,activity: %s", context.getLocalClassName());
                    }
                    LOG.log('i', "Fragment activity %s wasn't hooked as fragment manager is null", context.getLocalClassName());
                }catch (Throwable io){
                    LOG.log('i', "Could not register androidx fragment life cycle callbacks ..,activity: %s", context.getLocalClassName());
                }
            }
            Activity activity = new Activity();
            synchronized (FragmentCallbackRegistrar.class) {
                LOG.log('d',"trying to Unregister androidx fragment life cycle callbacks ,activity: %s", activity.getLocalClassName() );
                try {
                    Object listener=cachedListener.get();
                    // If the callbacks were never created or have been collected, nothing is
                    // removed.
                    if(listener!=null){
                        FragmentCallbacks callbacks=(FragmentCallbacks)listener;
                        c0 manager = ((p)activity).C();
                        if(manager!=null) {
                            LOG.log('i', "Unregistering androidX fragment lifecycle listener %s from activity %s",callbacks,activity.getLocalClassName());
                            b0 dispatcher = manager.n;
                            // remove the holder wrapping the cached callbacks
                            synchronized (dispatcher.a) {
                                int size = dispatcher.a.size();
                                for (int i = 0; i < size; i++) {
                                    // Identity comparison: only the cached instance matches. The
                                    // break removes at most one holder and stops the loop before
                                    // the stale size can index past the shortened list.
                                    if (dispatcher.a.get(i).a == callbacks) {
                                        dispatcher.a.remove(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    LOG.log('d', "Activity %s does not have fragment listener, not unregistering", activity.getLocalClassName());
                } catch (Throwable i) {
                    LOG.log('i', "Could not unregister androidx fragment life cycle callbacks ,activity: %s", activity.getLocalClassName() );
                }
            }
        }
    }

}
