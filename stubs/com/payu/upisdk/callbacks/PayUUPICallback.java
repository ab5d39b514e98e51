// Stand-in for com.payu.upisdk.callbacks.PayUUPICallback (PayU UPI SDK, not served): the app
// overrides what it needs.
package com.payu.upisdk.callbacks;

import com.payu.upisdk.PaymentOption;

public abstract class PayUUPICallback {
    public void isPaymentOptionAvailable(boolean isAvailable, PaymentOption paymentOption) {
    }
}
