/*
 * Turns an EKYC upload broadcast into a call to the page's EKYCStatus function and an optional
 * toast. AppUtils' shared session count picks the outcome: 1 reports success, 2 reports failure,
 * and any other value reports nothing. Either report closes the progress dialog and resets both
 * the count and the stored device JSON. Because the count is then 0, a repeated broadcast sends
 * nothing until the count is set again.
 */
package nortetor.app.view;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import nortetor.app.common.AppUtils;

public final class EkycResultRunnable implements Runnable {
                public final HomeScreenActivity.EkycReceiver receiver;
                public final Intent intent;

                public EkycResultRunnable(HomeScreenActivity.EkycReceiver receiver, Intent intent) {
                    this.receiver = receiver;
                    this.intent = intent;
                }

                @Override
                public final void run() {
                    // A false or absent UploadStatus skips the report, but the toast check below
                    // still runs.
                    if (intent.getBooleanExtra("UploadStatus", false)) {
                        if (AppUtils.Companion.getSessionCount() == 1) {
                            AppUtils.Companion.setSessionCount(0);
                            if (receiver.activity.progressDialog.isShowing()) {
                                receiver.activity.progressDialog.dismiss();
                            }
                            try {
                                // Example: with count 1 the page receives
                                // EKYCStatus({"status":"success","data":{...}}), where data is the
                                // stored device JSON written in as an object literal.
                                JSONObject obj = new JSONObject();
                                obj.put("status", "success");
                                obj.put("data", AppUtils.Companion.getDeviceJson());
                                receiver.activity.binding.wvWebApps.loadUrl("javascript:EKYCStatus(" + obj + ")");
                                Log.d("EKYCStatus", "javascript:EKYCStatus(" + obj + ")");
                            } catch (JSONException e) {
                            }
                            // The device JSON is replaced with an empty object after the report,
                            // so a later report cannot carry this data again.
                            AppUtils.Companion.setDeviceJson(new JSONObject());
                        } else if (AppUtils.Companion.getSessionCount() == 2) {
                            AppUtils.Companion.setSessionCount(0);
                            if (receiver.activity.progressDialog.isShowing()) {
                                receiver.activity.progressDialog.dismiss();
                            }
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("status", "failure");
                                obj.put("data", AppUtils.Companion.getDeviceJson());
                                receiver.activity.binding.wvWebApps.loadUrl("javascript:EKYCStatus(" + obj + ")");
                                Log.d("EKYCStatus", "javascript:EKYCStatus(" + obj + ")");
                            } catch (JSONException e) {
                            }
                            AppUtils.Companion.setDeviceJson(new JSONObject());
                        }
                    }
                    // This check is separate from the status branch; a null or empty message shows
                    // no toast, and any other text is shown through toSpanned.
                    String uploadMessage = intent.getStringExtra("UploadMessage");
                    if (uploadMessage != null && !Objects.equals(uploadMessage, "")) {
                        Toast.makeText(receiver.activity, AppUtils.toSpanned(uploadMessage), Toast.LENGTH_SHORT).show();
                    }
                }
            }
