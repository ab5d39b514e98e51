/*
 * Answers, for a permission name, whether the app holds it, using a check suited to the running
 * Android version. On API 23 and above the checker asks the context directly through
 * checkSelfPermission. Below that it asks the PackageManager about the app's own package. Both
 * checkers log each answer at info level and return it.
 */
package com.soltefen.mobile.viewstack;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public class PermissionCheckerFactory {

    public static final Logger logger = LoggerFactory.getLogger(PermissionCheckerFactory.class);

    /**
     * Decides on Build.VERSION.SDK_INT at each call, so each caller gets a new checker bound to
     * the context it passed.
     */
    public static PermissionChecker createPermissionChecker(Context context) {
            if (Build.VERSION.SDK_INT >= 23) {
                return new ApiPermissionChecker(context, ViewStackTracker.getInstance());
            } else {
                return new LegacyPermissionChecker(context);
            }
    }

    public static class LegacyPermissionChecker implements PermissionChecker {

        public Context context;

        private LegacyPermissionChecker(Context context) {
            this.context = context;
        }

        @Override
        public boolean isPermissionGranted(String permission) {
            // Stays false when the package manager is missing or a NullPointerException is thrown,
            // so a failed check reads as not granted.
            boolean supported = false;
            try {
                PackageManager packageManager = context.getPackageManager();
                supported = packageManager != null &&
                        packageManager.checkPermission(permission, context.getPackageName())
                                == PackageManager.PERMISSION_GRANTED;
            } catch (NullPointerException npe) {
                logger.log('e',"exception %s when trying to check for permission %s access",
                        npe.getMessage(), permission);
            }
            logger.log('i', "Permission %s supported %b", permission, supported);
            return supported;
        }
    }

    public static class ApiPermissionChecker implements PermissionChecker {

        public Context context;

        private ApiPermissionChecker(Context context, ViewStackTracker viewStackTracker) {
            this.context = context;
        }

        @TargetApi(23)
        @Override
        public boolean isPermissionGranted(String permission) {
            // Only constructed on API 23 and above, where checkSelfPermission exists, because of
            // the factory's version branch.
            boolean supported = context.checkSelfPermission(permission) ==
                    PackageManager.PERMISSION_GRANTED;
            logger.log('i', "Permission %s supported %b", permission, supported);
            return supported;
        }

    }
}
