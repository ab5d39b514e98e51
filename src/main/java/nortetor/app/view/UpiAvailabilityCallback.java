/*
 * Reports to the page whether PayU found GPay usable, as gpayAvailability({"GPAYAVAILABLE":"1"})
 * or with "0".
 */
package nortetor.app.view;

import com.payu.upisdk.PaymentOption;
import com.payu.upisdk.callbacks.PayUUPICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiAvailabilityCallback extends PayUUPICallback {

    public final HomeScreenActivity activity;
    public final JSONObject json;
    public UpiAvailabilityCallback(HomeScreenActivity activity, JSONObject json) {
        this.activity=activity;
        this.json = json;
    }

    @Override
    public void isPaymentOptionAvailable(boolean isVPAAvailable, PaymentOption paymentOption) {
        // Base handling runs first; only the TEZ option is acted on, and any other option does
        // nothing.
        super.isPaymentOptionAvailable(isVPAAvailable, paymentOption);
        switch (paymentOption){
            case TEZ :
                try {
                    if (isVPAAvailable) {
                        // The flag goes into the shared json, so a second TEZ result overwrites
                        // the earlier value before it is sent again.
                        json.put("GPAYAVAILABLE", "1");
                        activity.binding.wvWebApps.loadUrl("javascript:gpayAvailability(" + json + ")");
                    } else {
                        json.put("GPAYAVAILABLE", "0");
                        activity.binding.wvWebApps.loadUrl("javascript:gpayAvailability(" + json + ")");
                    }
                } catch (JSONException e) {
                }
                break;
        }
    }
}
