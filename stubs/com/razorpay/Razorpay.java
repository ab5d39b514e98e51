// Stand-in for com.razorpay.Razorpay (Razorpay custom UI SDK, not served). It checks the options,
// and submit() hands the payment to a UPI app by intent; the payment counts as made only when the
// app's result says "SUCCESS". With no UPI app, or any other result, the listener gets an error:
// the order stays unpaid.
package com.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Razorpay extends BaseRazorpay {
    private final Activity activity;
    private final String key;
    private WebView webView;
    private JSONObject pending;
    private PaymentResultListener listener;

    public Razorpay(Activity activity, String key) {
        this.activity = activity;
        this.key = key;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void validateFields(JSONObject options, ValidationListener validationListener) {
        for (String field : new String[] {"amount", "currency", "order_id", "email", "contact", "method"}) {
            if (options.optString(field).isEmpty()) {
                Map<String, String> error = new HashMap<>();
                error.put("field", field);
                error.put("description", field + " is required");
                validationListener.onValidationError(error);
                return;
            }
        }
        validationListener.onValidationSuccess();
    }

    public void submit(JSONObject options, PaymentResultListener paymentResultListener) {
        pending = options;
        listener = paymentResultListener;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("tr", options.optString("order_id"))
                .appendQueryParameter("am", options.optString("amount"))
                .appendQueryParameter("cu", options.optString("currency"))
                .appendQueryParameter("pa", key).build().toString()));
        String app = options.optString("upi_app_package_name");
        if (!app.isEmpty()) intent.setPackage(app);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            fail(Checkout.PAYMENT_CANCELED, "No UPI app found to complete the payment");
            return;
        }
        activity.startActivityForResult(intent, Checkout.RZP_REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != Checkout.RZP_REQUEST_CODE || listener == null) return;
        String status = data == null ? null : data.getStringExtra("Status");
        if (resultCode == Activity.RESULT_OK && "SUCCESS".equalsIgnoreCase(status)) {
            listener.onPaymentSuccess(data.getStringExtra("txnId"));
        } else {
            fail(Checkout.PAYMENT_CANCELED, "Payment was not completed");
        }
    }

    private void fail(int code, String description) {
        try {
            JSONObject error = new JSONObject().put("code", "BAD_REQUEST_ERROR").put("description", description)
                    .put("metadata", new JSONObject().put("order_id", pending.optString("order_id")));
            listener.onPaymentError(code, new JSONObject().put("error", error).toString());
        } catch (JSONException e) {
            listener.onPaymentError(code, description);
        }
    }
}
