// Stand-in for com.razorpay.RzpUpiSupportedAppsCallback (Razorpay custom UI SDK, not served).
package com.razorpay;

import java.util.List;

public interface RzpUpiSupportedAppsCallback {
    void onReceiveUpiSupportedApps(List<ApplicationDetails> list);
}
