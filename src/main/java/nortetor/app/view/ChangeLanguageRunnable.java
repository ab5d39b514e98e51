/*
 * Handles a language change in two steps. First it builds a parameter map from the shared headers,
 * stored session values and device details, and sends that map through the activity's API service.
 * Then it applies the locale on the device.
 */
package nortetor.app.view;

import retrofit2.Call;

import nortetor.app.common.AppUtils;
import nortetor.app.model.PrefsManager;
import nortetor.app.model.api.ApiClient;
import nortetor.app.model.entity.BaseResponse;

public final class ChangeLanguageRunnable implements Runnable {
            public final HomeScreenActivity.WebAppInterface holder;
            public final String language;

            public ChangeLanguageRunnable(HomeScreenActivity.WebAppInterface holder, String language) {
                this.holder = holder;
                this.language = language;
            }

            @Override
            public final void run() {
                final AppUtils.Companion companion = AppUtils.Companion;
                // buildHeaders supplies the starting map, and the request fields below are added
                // to the entries it already holds.
                androidx.collection.ArrayMap<String, String> languageParam = companion.buildHeaders(holder.activity.getApplicationContext());
                // ID, RTN and ATN are read from stored preferences with an empty-string default,
                // and toString turns each stored value into the text that is sent.
                languageParam.put("ID", PrefsManager.Companion.getInstance(holder.activity.getApplicationContext()).getValue("MatriId", "").toString());
                languageParam.put("RTN", PrefsManager.Companion.getInstance(holder.activity.getApplicationContext()).getValue("RTN", "").toString());
                languageParam.put("ATN", PrefsManager.Companion.getInstance(holder.activity.getApplicationContext()).getValue("ATN", "").toString());
                languageParam.put("REGISTERID", companion.getFcmToken(holder.activity.getApplicationContext()));
                languageParam.put("LANG", language);
                languageParam.put("DEVICEDETAIL", companion.getDeviceInfo(holder.activity.getApplicationContext()));
                languageParam.put("APPVERSION", companion.getAppVersion(holder.activity.getApplicationContext()));
                Call<BaseResponse> callStatusPost = holder.activity.apiService.changeLanguage(languageParam);
                // The call goes to the shared ApiClient with the activity passed twice; this
                // method does not wait for the outcome.
                ApiClient.Companion.getInstance().enqueueWithLogging(callStatusPost, holder.activity, 9, holder.activity);
                // applyLocale is not tied to the server response here; it runs right after the
                // call is handed off.
                holder.activity.applyLocale();
            }
        }
