/*
 * Looks up a string resource by name in the app's own package through getIdentifier and returns
 * its text. An unknown name (identifier 0) gives null, and so does any exception, which is logged.
 */
package com.soltefen.mobile.util;

import android.content.Context;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * ResourceUtils is a utility class allowing to gain access to resources under the application package (res/values).
 */
public class ResourceUtils {

    public static final Logger log = LoggerFactory.getLogger(ResourceUtils.class);

    public static String getStringResource(Context context, String resource) {
        try {
            String pkgName = context.getPackageName();
            int resId = context.getResources().getIdentifier(resource, "string", pkgName);

            if (resId > 0) {
                return context.getResources().getString(resId);
            }
        } catch (Exception ex) {
            log.log('e', "Failed to load resource = '%s'", resource, ex);
        }
        return null;
    }
}
