/*
 * Receives GPay results from the PayU SDK for HomeScreenActivity. Success and failure take the
 * same path: show a non-cancelable progress dialog, then pass the transaction id to
 * sendPaymentResponse. The remaining callbacks only call the base method and log.
 */
package nortetor.app.view;

import android.app.AlertDialog;
import android.util.Log;

import com.payu.gpay.callbacks.PayUGPayCallback;

public class GPayPaymentCallback extends PayUGPayCallback {

    public final HomeScreenActivity activity;

    public GPayPaymentCallback(HomeScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPaymentSuccess(String merchantTransactionId, String payuResponse) {
        Log.d("TAG", "GPaymentSuccess: " + merchantTransactionId + "--------------\n" + payuResponse);
        // The dialog is shown only when it exists and isn't already visible; setCancelable(false)
        // comes before show, so the user can't dismiss it while the response is sent.
        if (activity.progressDialog != null && !activity.progressDialog.isShowing()) {
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }
        // Only merchantTransactionId is forwarded; payuResponse is only logged.
        HomeScreenActivity.sendPaymentResponse(activity, merchantTransactionId);
    }

    @Override
    public void onPaymentFailure(String merchantTransactionId, String payuResponse) {
        Log.d("TAG", "GPaymentFailure: " + merchantTransactionId + "--------------\n" + payuResponse);
        // Same steps as onPaymentSuccess; only the log text differs.
        if (activity.progressDialog != null && !activity.progressDialog.isShowing()) {
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }
        HomeScreenActivity.sendPaymentResponse(activity, merchantTransactionId);
    }

    @Override
    public void onGpayErrorReceived(int errorCode, String errorMessage) {
        // super runs first so the SDK's default handling is kept, and then the code and message
        // are logged.
        super.onGpayErrorReceived(errorCode, errorMessage);
        Log.d("TAG", "onGpayErrorReceived"+errorCode+errorMessage);
    }

    @Override
    public void onPaymentTerminate() {
        super.onPaymentTerminate();
        Log.d("Payu", "onPaymentTerminate");
    }

    @Override
    public void onBackApprove() {
        super.onBackApprove();
        Log.d("Payu", "onBackApprove");
    }

    @Override
    public void onBackDismiss() {
        super.onBackDismiss();
        Log.d("Payu", "onBackDismiss");
    }

    @Override
    public void onBackButton(AlertDialog.Builder builder) {
        super.onBackButton(builder);
        Log.d("Payu","onBackButton");
    }
}
