// Stand-in for com.payu.upisdk.PaymentOption (PayU UPI SDK, not served): the payment options the app
// asks about. TEZ is Google Pay, whose package is given here.
package com.payu.upisdk;

public enum PaymentOption {
    TEZ("com.google.android.apps.nbu.paisa.user");

    public final String packageName;

    PaymentOption(String packageName) {
        this.packageName = packageName;
    }
}
