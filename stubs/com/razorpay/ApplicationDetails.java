// Stand-in for com.razorpay.ApplicationDetails (Razorpay custom UI SDK, not served): an installed UPI app.
package com.razorpay;

public class ApplicationDetails {
    private final String appName;
    private final String packageName;

    public ApplicationDetails(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return appName + " (" + packageName + ")";
    }
}
