package nortetor.app.view.photo

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Interceptor of the upload clients in ImageUploadService: logs each upload call and its status.
 */
class ImageUploadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        Log.d("ImageUpload", request.url.toString() + " " + response.code)
        return response
    }
}
