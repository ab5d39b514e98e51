/*
 * Receives auto-pay-capable UPI apps from Razorpay, appends them to autoUpiApps, and sends both
 * lists to the page in one sendUPIAppsList call.
 */
package nortetor.app.view;

import android.util.Log;

import com.razorpay.ApplicationDetails;
import com.razorpay.RzpUpiSupportedAppsCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class UpiAppsListCallback implements RzpUpiSupportedAppsCallback {
            public final HomeScreenActivity activity;
            public final JSONArray autoUpiApps;
            /**
             * Both arrays are shared with the caller; upiApps is only read here, never filled.
             */
            public final JSONArray upiApps;

            public UpiAppsListCallback(HomeScreenActivity activity, JSONArray autoUpiApps, JSONArray upiApps) {
                this.activity = activity;
                this.autoUpiApps = autoUpiApps;
                this.upiApps = upiApps;
            }

            @Override
            public final void onReceiveUpiSupportedApps(List<ApplicationDetails> list) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    for (ApplicationDetails app : list) {
                        System.out.println("Autoupi list" + app);
                        JSONObject appJson = new JSONObject();
                        appJson.put("AppName", app.getAppName());
                        appJson.put("AppPkgName", app.getPackageName());
                        autoUpiApps.put(appJson);
                    }
                    // Example: one app in each list gives
                    // sendUPIAppsList({"AutoUPIAppsList":[{"AppName":...,"AppPkgName":...}],"UPIAppsList":[{...}]}).
                    jsonObject.put("AutoUPIAppsList", autoUpiApps);
                    jsonObject.put("UPIAppsList", upiApps);
                    Log.d("myAutoupilist", "javascript:sendUPIAppsList(" + jsonObject + ")");
                    // The object is written straight into a javascript: URL, so the page receives
                    // an object literal, not a string.
                    activity.binding.wvWebApps.loadUrl("javascript:sendUPIAppsList(" + jsonObject + ")");
                } catch (JSONException e) {
                    // A JSON failure stops before the page is called, so the page gets no list at
                    // all.
                    e.printStackTrace();
                }
            }
        }
