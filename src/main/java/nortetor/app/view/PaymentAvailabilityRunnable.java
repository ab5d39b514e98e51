/*
 * Gathers UPI app lists and, when asked, checks GPay availability for the page. Two Razorpay
 * lookups share upiActivityList: UpiAppsCollector fills it, and UpiAppsListCallback sends it along
 * with the auto-pay list. With flag "1" the code also builds a hash and asks PayU whether the TEZ
 * option is available.
 */
package nortetor.app.view;

import android.util.Log;

import com.payu.upisdk.PaymentOption;
import com.payu.upisdk.Upi;
import com.razorpay.BaseRazorpay;

import org.json.JSONArray;
import org.json.JSONObject;

import nortetor.app.common.AppUtils;

public final class PaymentAvailabilityRunnable implements Runnable {
            public final HomeScreenActivity.WebAppInterface holder;
            public final String flag;

            public PaymentAvailabilityRunnable(HomeScreenActivity.WebAppInterface holder, String flag) {
                this.holder = holder;
                this.flag = flag;
            }

            @Override
            public final void run() {
                JSONArray upiActivityList = new JSONArray();
                BaseRazorpay.getAppsWhichSupportUpi(holder.activity.getApplicationContext(), new UpiAppsCollector(upiActivityList));
                final JSONArray AutoupiActivityList = new JSONArray();
                // The second callback holds the same array that the first one fills, so the page
                // gets whatever UPI entries are present when the auto-pay list arrives.
                BaseRazorpay.getAppsWhichSupportAutoPayIntent(
                        holder.activity.getApplicationContext(),
                        new UpiAppsListCallback(holder.activity, AutoupiActivityList, upiActivityList)
                );
                // Only the exact string "1" runs the check, and flag must not be null.
                if (flag.equals("1")) {
                    // Example: key K and credentials C give
                    // "K|payment_related_details_for_mobile_sdk|C|", which sha512Hex hashes with
                    // the merchant salt; both values stay on the activity.
                    holder.activity.pendingData = (holder.activity.merchantKey + "|payment_related_details_for_mobile_sdk|" + holder.activity.userCredentials + "|");
                    holder.activity.pendingValue = AppUtils.Companion.sha512Hex(holder.activity.pendingData, holder.activity.merchantSalt);
                    Log.d(HomeScreenActivity.TAG, "paymentrelateddetailsHash: " + holder.activity.pendingValue);
                    final JSONObject json = new JSONObject();
                    // The empty json is filled with GPAYAVAILABLE by UpiAvailabilityCallback
                    // before it is sent to the page.
                    UpiAvailabilityCallback paymentHashListener = new UpiAvailabilityCallback(holder.activity, json);
                    Upi.getInstance().checkForPaymentAvailability(holder.activity, PaymentOption.TEZ, paymentHashListener, holder.activity.pendingValue, holder.activity.merchantKey, holder.activity.userCredentials);
                }
            }
        }
