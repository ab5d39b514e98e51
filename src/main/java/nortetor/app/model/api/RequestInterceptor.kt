package nortetor.app.model.api

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each call of the API clients with the status code it got back.
 */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        Log.d("ApiRequest", request.method + " " + request.url + " -> " + response.code)
        return response
    }
}
