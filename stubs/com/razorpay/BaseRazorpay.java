// Stand-in for com.razorpay.BaseRazorpay (Razorpay custom UI SDK, not served): finds the installed
// apps that take a UPI payment intent (upi://pay) or a UPI mandate (upi://mandate) through the
// package manager. Where none is installed, the lists are empty.
package com.razorpay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class BaseRazorpay {

    static List<ApplicationDetails> appsFor(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationDetails> apps = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), 0)) {
            apps.add(new ApplicationDetails(String.valueOf(info.loadLabel(pm)), info.activityInfo.packageName));
        }
        return apps;
    }

    public static List<ApplicationDetails> getAppsWhichSupportUpi(Context context) {
        return appsFor(context, "upi://pay");
    }

    public static void getAppsWhichSupportUpi(Context context, RzpUpiSupportedAppsCallback callback) {
        callback.onReceiveUpiSupportedApps(getAppsWhichSupportUpi(context));
    }

    public static void getAppsWhichSupportAutoPayIntent(Context context, RzpUpiSupportedAppsCallback callback) {
        callback.onReceiveUpiSupportedApps(appsFor(context, "upi://mandate"));
    }
}
