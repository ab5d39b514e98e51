package nortetor.app.model.api

import retrofit2.Response

/**
 * Callback interface for API errors
 */
interface ApiErrorListener {
    /**
     * Called when an API error occurs.
     */
    fun onError(errorCode: Int, errorMessage: String, url: String)

    /**
     * Unlike onError, this gets the raw Retrofit response so the error body can be read.
     */
    fun onResponseError(code: Int, response: Response<*>,url:String)

}
