// Stand-in for com.payu.upisdk.Upi (PayU UPI SDK, not served): an option is available when its app
// is installed and the hash and key are given. Where the app is missing, the answer is "not available".
package com.payu.upisdk;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.payu.upisdk.callbacks.PayUUPICallback;

public class Upi {
    private static final Upi INSTANCE = new Upi();

    public static Upi getInstance() {
        return INSTANCE;
    }

    public void checkForPaymentAvailability(Activity activity, PaymentOption option, PayUUPICallback callback,
                                            String hash, String merchantKey, String userCredentials) {
        boolean installed;
        try {
            activity.getPackageManager().getPackageInfo(option.packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        callback.isPaymentOptionAvailable(installed && hash != null && !hash.isEmpty()
                && merchantKey != null && !merchantKey.isEmpty(), option);
    }
}
