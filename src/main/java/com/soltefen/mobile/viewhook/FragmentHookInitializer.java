/*
 * Entry points that hook and unhook the fragment lifecycles of an activity. register and
 * unregister each go through ReflectionUtils.invokeStaticMethod, first on
 * FragmentCallbackRegistrar and then, only from API 26 (Android O), on PlainFragmentRegistrar.
 * Both run under a lock on this class, so registration and unregistration for different activities
 * never overlap.
 */
package com.soltefen.mobile.viewhook;

import android.app.Activity;
import android.os.Build;

import com.soltefen.mobile.events3.FragmentEventDispatcher;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.ReflectionUtils;

public class FragmentHookInitializer {
    public static final Logger LOG = LoggerFactory.getLogger(FragmentHookInitializer.class);

    /** Registers the activity's androidx and platform fragment callbacks with the dispatcher (WindowHooker). */
    public static void register(Activity activity, FragmentEventDispatcher mEventDispatcher, boolean fragmentOverride) {
            int currentApiVersion;
            synchronized (FragmentHookInitializer.class) {
                LOG.log('d',"trying to register androidx fragment life cycle callbacks, activity: %s", activity.getLocalClassName() );
                // The androidx step runs on every API level, with the activity and dispatcher
                // passed as arguments.
                Object registered = ReflectionUtils.invokeStaticMethod(FragmentCallbackRegistrar.class, activity,mEventDispatcher);
                if (registered != null) {
                    ((Boolean) registered).booleanValue();
                }
                // Platform FragmentManager lifecycle callbacks exist only from API 26, which is
                // why the O gate is here. Boolean.TRUE is passed as a third argument after the
                // activity and dispatcher.
                currentApiVersion = Build.VERSION.SDK_INT;
                if(currentApiVersion>= Build.VERSION_CODES.O){
                    Object plainRegistered = ReflectionUtils.invokeStaticMethod(PlainFragmentRegistrar.class, activity,mEventDispatcher, Boolean.TRUE);
                    if (plainRegistered != null) {
                        ((Boolean) plainRegistered).booleanValue();
                    }
                }
            }
    }

    /** Unregisters them when the activity's window is unhooked. */
    public static void unregister(Activity unregisteredActivity, boolean fragmentOverride) {
            // SDK_INT is read before taking the lock; it cannot change while the process runs, so
            // this order makes no difference.
            int currentApiVersion = Build.VERSION.SDK_INT;
            synchronized (FragmentHookInitializer.class) {
                // On unregistration only the activity is passed. The androidx removal runs first,
                // then the platform removal on API 26 and later.
                Object unregistered = ReflectionUtils.invokeStaticMethod(FragmentCallbackRegistrar.class, unregisteredActivity);
                if (unregistered != null) {
                    ((Boolean) unregistered).booleanValue();
                }
                // The same O gate as registration.
                if(currentApiVersion>= Build.VERSION_CODES.O){
                    Object plainUnregistered = ReflectionUtils.invokeStaticMethod(PlainFragmentRegistrar.class, unregisteredActivity);
                    if (plainUnregistered != null) {
                        ((Boolean) plainUnregistered).booleanValue();
                    }
                }
            }
    }
}
