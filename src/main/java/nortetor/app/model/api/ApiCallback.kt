/*
 * Turns each Retrofit reply for one request into a single call on an ApiErrorListener, tagged with
 * the request type and URL, and logs analytics events for failures. An empty body reports code
 * "3", a non-200 reply code "2", and a transport failure code "1". A 200 reply with a body goes to
 * onResponseError. Analytics labels join the stored MatriId with the request type and the
 * context's class name.
 */
package nortetor.app.model.api

import android.content.Context
import android.util.Log
import nortetor.app.analytics.AppAnalytics
import nortetor.app.model.PrefsManager
import nortetor.app.model.entity.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each reply calls the listener once; url is only passed through to it.
 */
class ApiCallback<T>(
    private val listener: ApiErrorListener,
    private val apiReqType: Int,
    private val url: String,
    private val context: Context
) : Callback<T>
{

    override fun onResponse(call: Call<T>, response: Response<T>)
    {
        try
        {
            // A null body, or one equal to the empty string, is reported before the status code is
            // checked. The analytics label then reads "ErrorCode_null".
            if (response.body() == null || response.body() == "")
            {
                AppAnalytics.EventTracker.logEvent(context, "ErrorCode_" + null, "Matriid_" + PrefsManager.getInstance(
                    context
                ).getValue("MatriId", "") + "ApiReqType_" + apiReqType, "ClassName_" + context.javaClass.simpleName)
                listener.onError(apiReqType, "3", url)
                call.cancel()
            }
            else
            {
                if (response.code() == 200)
                {
                    listener.onResponseError(apiReqType, response, url)
                }
                else
                {
                    listener.onError(apiReqType, "2", url)
                    call.cancel()
                }

                // Request types 12, 11 and 14 are not tracked
                if (apiReqType != 12 && apiReqType != 11 && apiReqType != 14)
                {
                    // A body that is not a BaseResponse throws ClassCastException here. The catch
                    // below swallows it after the listener has already been called.
                    val respData = response.body() as BaseResponse?
                    if (respData == null || respData.ERRCODE != 0)
                    {
                        AppAnalytics.EventTracker.logEvent(
                            context,
                            "ErrorCode_" + (respData?.ERRCODE ?: null),
                            "Matriid_" + PrefsManager.getInstance(context).getValue("MatriId", "") + "ApiReqType_" + apiReqType,
                            "ClassName_" + context.javaClass.simpleName
                        )
                    }
                }
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable)
    {
        AppAnalytics.EventTracker.logEvent(context, "ErrorCode_" + t.message, "Matriid_" + PrefsManager.getInstance(
            context
        ).getValue("MatriId", "") + "ApiReqType_" + apiReqType, "ClassName_" + context.javaClass.simpleName)
        Log.d("error", t.toString())
        listener.onError(apiReqType, "1", url)
        call.cancel()
    }
}
