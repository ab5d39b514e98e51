package nortetor.app.model.api

import java.lang.reflect.Type
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Converter factory for plain String bodies: String replies are read as text by StringConverter,
 * String request bodies are written by StringBodyConverter. Any other type is left to the next
 * factory (Gson).
 */
class MediaTypes : Converter.Factory() {

    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        return if (type == String::class.java) StringConverter.INSTANCE else null
    }

    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>,
                                      retrofit: Retrofit): Converter<*, RequestBody>? {
        @Suppress("UNCHECKED_CAST")
        return if (type == String::class.java) StringBodyConverter.instance as Converter<*, RequestBody> else null
    }

    companion object {
        val mediaType: MediaType = "text/plain; charset=UTF-8".toMediaType()
    }
}
