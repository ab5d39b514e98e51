/*
 * Appends each UPI-capable app that Razorpay reports to a shared JSONArray as an object with
 * AppName and AppPkgName. UpiAppsListCallback later sends that array to the page.
 */
package nortetor.app.view;

import com.razorpay.ApplicationDetails;
import com.razorpay.RzpUpiSupportedAppsCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UpiAppsCollector implements RzpUpiSupportedAppsCallback {
            public final JSONArray apps;

            public UpiAppsCollector(JSONArray apps) {
                this.apps = apps;
            }

            @Override
            public final void onReceiveUpiSupportedApps(List<ApplicationDetails> list) {
                try {
                    Map<String, String> map = new HashMap<>();
                    // Entries are appended to whatever the array already holds; nothing is
                    // cleared, so a second callback adds duplicates.
                    for (ApplicationDetails app : list) {
                        System.out.println("upi list" + app);
                        JSONObject appJson = new JSONObject();
                        // A null name or package leaves that key out, because JSONObject.put with
                        // a null value removes the mapping.
                        appJson.put("AppName", app.getAppName());
                        appJson.put("AppPkgName", app.getPackageName());
                        apps.put(appJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
