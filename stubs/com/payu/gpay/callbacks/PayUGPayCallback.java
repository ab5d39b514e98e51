// Stand-in for com.payu.gpay.callbacks.PayUGPayCallback (PayU Google Pay SDK, not served): the app
// overrides what it needs.
package com.payu.gpay.callbacks;

import android.app.AlertDialog;

public abstract class PayUGPayCallback {
    public void onPaymentSuccess(String merchantTransactionId, String payuResponse) {
    }

    public void onPaymentFailure(String merchantTransactionId, String payuResponse) {
    }

    public void onGpayErrorReceived(int errorCode, String errorMessage) {
    }

    public void onPaymentTerminate() {
    }

    public void onBackApprove() {
    }

    public void onBackDismiss() {
    }

    public void onBackButton(AlertDialog.Builder builder) {
    }
}
