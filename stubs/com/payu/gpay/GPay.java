// Stand-in for com.payu.gpay.GPay (PayU Google Pay SDK, not served). Billing: it never pays. A
// payment is reported as failed, with the transaction id (txnid) of the post data it was given.
package com.payu.gpay;

import android.app.Activity;
import android.net.Uri;

import com.payu.gpay.callbacks.PayUGPayCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class GPay {
    private static final GPay INSTANCE = new GPay();

    public static GPay getInstance() {
        return INSTANCE;
    }

    public void makePayment(Activity activity, String postData, PayUGPayCallback callback, String merchantKey) {
        String txnId = Uri.parse("?" + postData).getQueryParameter("txnid");
        JSONObject response = new JSONObject();
        try {
            response.put("status", "failure");
            response.put("txnid", txnId);
            response.put("key", merchantKey);
            response.put("error_Message", "Payment not made");
        } catch (JSONException e) {
        }
        activity.runOnUiThread(() -> callback.onPaymentFailure(txnId, response.toString()));
    }
}
