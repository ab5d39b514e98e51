package com.soltefen.mobile.viewhook;

import android.app.Activity;
import android.os.Build;

import com.soltefen.mobile.events3.FragmentEventDispatcher;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.util.ReflectionUtils;

public class FragmentHookInitializer {
    public static final Logger LOG = LoggerFactory.getLogger(FragmentHookInitializer.class);

    static {
        // Class.equals(Integer) is always false, so this block never runs.
        if (FragmentHookInitializer.class.equals(1)) {
            Activity activity = new Activity();
            FragmentEventDispatcher mEventDispatcher = new FragmentEventDispatcher();
            int currentApiVersion;
            synchronized (FragmentHookInitializer.class) {
                LOG.log('d',"trying to register androidx fragment life cycle callbacks, activity: %s", activity.getLocalClassName() );
                // The static method is invoked reflectively. A null result is skipped before the
                // Boolean cast.
                Object registered = ReflectionUtils.invokeStaticMethod(FragmentCallbackRegistrar.class, activity,mEventDispatcher);
                if (registered != null) {
                    ((Boolean) registered).booleanValue();
                }
                currentApiVersion = Build.VERSION.SDK_INT;
                // Plain framework fragment callbacks are handled only on API 26 (O) and above.
                if(currentApiVersion>= Build.VERSION_CODES.O){
                    // Unlike the androidx call, this one passes Boolean.TRUE as an extra third
                    // argument.
                    Object plainRegistered = ReflectionUtils.invokeStaticMethod(PlainFragmentRegistrar.class, activity,mEventDispatcher, Boolean.TRUE);
                    if (plainRegistered != null) {
                        ((Boolean) plainRegistered).booleanValue();
                    }
                }
            }
            Activity unregisteredActivity = new Activity();
            synchronized (FragmentHookInitializer.class) {
                // Unregistration passes only the activity, without a dispatcher.
                Object unregistered = ReflectionUtils.invokeStaticMethod(FragmentCallbackRegistrar.class, unregisteredActivity);
                if (unregistered != null) {
                    ((Boolean) unregistered).booleanValue();
                }
                // Reuses the API level read during registration, so both halves apply the same O
                // gate.
                if(currentApiVersion>= Build.VERSION_CODES.O){
                    Object plainUnregistered = ReflectionUtils.invokeStaticMethod(PlainFragmentRegistrar.class, unregisteredActivity);
                    if (plainUnregistered != null) {
                        ((Boolean) plainUnregistered).booleanValue();
                    }
                }
            }
        }
    }
}
