/*
 * Retrofit converter that casts each value to String and wraps it as a request body with
 * MediaTypes.mediaType.
 */
package nortetor.app.model.api

import java.io.IOException

import okhttp3.RequestBody

import retrofit2.Converter

class StringBodyConverter : Converter<Any, RequestBody?> {

    @Throws(IOException::class)
    override fun convert(value: Any): RequestBody? {
        // Any value that is not a String makes this cast throw ClassCastException.
        return RequestBody.create(MediaTypes.mediaType, value as String)
    }

    companion object {

        val instance = StringBodyConverter()
    }

}
