// Stand-in for com.appsflyer.lvl.AppsFlyerLVL (AppsFlyer's licence-check add-on, not served), which
// the AppsFlyer SDK calls at init. It asks Google Play's licensing service; where Play is not
// installed (as on this build's host), the check fails and the SDK goes on without it.
package com.appsflyer.lvl;

import android.content.Context;
import android.content.Intent;

public class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        Intent service = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
        if (context.getPackageManager().resolveService(service, 0) == null) {
            listener.onLvlFailure(new IllegalStateException("Google Play licensing service not found"));
        } else {
            listener.onLvlFailure(new UnsupportedOperationException("Licence check " + nonce + " needs Google Play's licensing client"));
        }
    }
}
