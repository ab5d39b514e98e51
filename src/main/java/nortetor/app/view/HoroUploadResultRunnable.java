/*
 * Turns a horoscope upload broadcast into feedback. On success it calls the page's
 * uploadHoroSuccess and shows a success toast; on failure it shows only a failure toast. The toast
 * text is chosen by matching the language code from AppUtils against a fixed list, where each code
 * maps to one string resource. The _tamil resource is the fallback for any code not on the list.
 */
package nortetor.app.view;

import android.content.Intent;
import android.widget.Toast;

import nortetor.app.R;
import nortetor.app.common.AppUtils;

/**
 * The receiver builds this with the broadcast's Intent, and only the UploadStatus extra is read
 * from it.
 */
public final class HoroUploadResultRunnable implements Runnable {
                public final HomeScreenActivity.HoroUploadReceiver receiver;
                public final Intent intent;

                public HoroUploadResultRunnable(HomeScreenActivity.HoroUploadReceiver receiver, Intent intent) {
                    this.receiver = receiver;
                    this.intent = intent;
                }

                @Override
                public final void run() {
                    final AppUtils.Companion companion = AppUtils.Companion;
                    // A missing UploadStatus extra counts as failure because the default is false.
                    boolean isUploadSuccess = intent.getBooleanExtra("UploadStatus", false);
                    if (isUploadSuccess) {
                        // The page is told before the toast is built; the failure branch makes no
                        // page call at all.
                        receiver.activity.binding.wvWebApps.loadUrl("javascript:uploadHoroSuccess()");
                        // getLanguage is called again for each check, and codes are compared
                        // exactly, so "EN" or "en-IN" falls through to the fallback.
                        if (companion.getLanguage(receiver.activity).equals("en")) {
                            // Every branch uses the application context and Toast.LENGTH_SHORT;
                            // only the resource id changes.
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_en), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("hi")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_hi), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("tl")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_te), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("bn")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_bengali), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("mt")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_marathi), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("or")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_oriya), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("gj")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_gujarathi), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("ml")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_malayalam), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("kn")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_kanada), Toast.LENGTH_SHORT).show();
                        } else {
                            // Any code not matched above shows the horo_upload_success_tamil text.
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_success_tamil), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Uses the same code-to-resource list as the success branch, with _failed_
                        // resources in place of _success_ ones.
                        if (companion.getLanguage(receiver.activity).equals("en")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_en), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("hi")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_hi), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("tl")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_te), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("bn")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_bengali), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("mt")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_marathi), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("or")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_oriya), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("gj")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_gujarathi), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("ml")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_malayalam), Toast.LENGTH_SHORT).show();
                        } else if (companion.getLanguage(receiver.activity).equals("kn")) {
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_kanada), Toast.LENGTH_SHORT).show();
                        } else {
                            // Unmatched codes fall back to horo_upload_failed_tamil.
                            Toast.makeText(receiver.activity.getApplicationContext(), receiver.activity.getResources().getString(R.string.horo_upload_failed_tamil), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
