package nortetor.app.model.api

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.bind.o
import com.google.gson.internal.bind.q
import java.io.IOException
import java.security.KeyStore
import java.sql.Timestamp
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okio.Buffer
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Class to handle Retrofit API calls
 */
class ApiClient
{
    // Stays null until getApiRetrofit first runs, then is reused.
    @JvmField
    var apiRetrofit: Retrofit? = null
    // Stays null until getNgRetrofit first runs, then is reused.
    @JvmField
    var ngRetrofit: Retrofit? = null

    /**
     * Enqueue api callback giving the listener responsible to handle response or failure.
     *
     * @param baseCall call to enqueue
     * @param listener listener responsible to handle the response or failure.
     */
    fun <T> enqueueWithLogging(baseCall: Call<T>, listener: ApiErrorListener, reqType: Int, className: Context)
    {
        var url: String
        try
        {
            val buffer = Buffer()
            baseCall.request().body()?.writeTo(buffer)
            url = baseCall.request().url().toString() + "&" + buffer.readUtf8()
        }
        catch (e: Exception)
        {
            // If reading the request fails, the URL is left empty and the call is still enqueued.
            url = ""
            e.printStackTrace()
        }
        // Each outcome is reported to the listener with reqType and the URL built above.
        baseCall.enqueue(ApiCallback(listener, reqType, url, className))
    }

    /**
     * @return new OkHttpClient used to send the calls.
     */
    fun createHttpClient(): OkHttpClient
    {
        // Every client gets the same interceptor and timeouts; the TLS setup below only applies on
        // API levels below 22.
        val builder = OkHttpClient.Builder()
            .addInterceptor(RequestInterceptor())
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(62, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)

        // Enable TLS 1.2 on devices below API 22
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // If any step here throws, the builder keeps its default socket factory and connection
            // specs, and a client is still built.
            try
            {
                val sc: SSLContext
                sc = SSLContext.getInstance("TLSv1.2")
                sc.init(null, null, null)
                val trustManagerFactory: TrustManagerFactory
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers: Array<TrustManager>
                trustManagers = trustManagerFactory.trustManagers
                // Exactly one default trust manager of type X509TrustManager is required; anything
                // else throws and ends up in the catch below.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)
                {
                    throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
                }
                val trustManager: X509TrustManager?
                trustManager = trustManagers[0] as X509TrustManager
                val tlsSocketFactory = TlsSocketFactory.instance
                val sslSocketFactory: SSLSocketFactory
                sslSocketFactory = sc.socketFactory
                // The TLSv1.2 context's socket factory is wrapped in TlsSocketFactory and paired
                // with the platform's default trust manager.
                builder.sslSocketFactory(TlsSocketFactory(sslSocketFactory), trustManager)
                // Specs in order: modern TLS limited to 1.2, then compatible TLS, then cleartext.
                val allowedConnSpecs = ArrayList<ConnectionSpec>()
                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build()
                allowedConnSpecs.add(cs)
                allowedConnSpecs.add(ConnectionSpec.COMPATIBLE_TLS)
                allowedConnSpecs.add(ConnectionSpec.CLEARTEXT)
                builder.connectionSpecs(allowedConnSpecs)
            }
            catch (e: Exception)
            {
            }

        }
        return builder.build()
    }

    /**
     * Convert body to expected value
     *
     * @param response Response read from server
     * @param cls class to be casted to
     * @return Response Body parsed to expected value from @param response
     */
    @Throws(IOException::class)
    fun <T> convertBody(response: Response<*>,
                        cls: Class<T>): T
    {
        // A String body is parsed as JSON into cls; any other body is cast unchecked, so a wrong
        // type only fails where the caller uses the value.
        return if (response.body() is String)
        {
            createGson().fromJson(response.body()!!.toString(), cls)
        }
        else
        {
            response.body() as T
        }
    }

    /**
     * Parse response body to expected value
     *
     * @param response Response read from server
     * @param classOfT class to be casted to
     * @return Response Body parsed to expected value from @param response
     */
    @Throws(IOException::class)
    fun <T> parseResponseBody(response: Response<*>,
                              classOfT: Class<T>?): T
    {
        // Same rule as convertBody: String bodies are parsed as JSON, other bodies are cast
        // unchecked.
        return if (response.body() is String)
        {
            createGson().fromJson<T>(response.body().toString(), classOfT)
        }
        else
        {
            response.body() as T
        }
    }

    /**
     * Global settings for Gson parsing.
     *
     * @return [Gson] instance
     */
    @Suppress("UNCHECKED_CAST")
    fun createGson(): Gson
    {
        val gsonBuilder = GsonBuilder().apply {
            j = true
            registerTypeAdapter(Int::class.javaPrimitiveType!!, GsonIntAdapter())
            registerTypeAdapter(Int::class.javaPrimitiveType!!, GsonIntAdapter())
        }
        val df: String? = null
        val dateStyle: Int = gsonBuilder.g
        val timeStyle: Int = gsonBuilder.h
        // Capacity is the two builder lists plus three, one for each date-related adapter added
        // below.
        val factories: MutableList<Any?> = ArrayList(gsonBuilder.e.size + gsonBuilder.f.size + 3)
        factories.addAll(gsonBuilder.e)
        Collections.reverse(factories)
        val flattenedFactories: MutableList<Any?> = ArrayList(gsonBuilder.f)
        Collections.reverse(flattenedFactories)
        factories.addAll(flattenedFactories)
        var dateTypeAdapter: com.google.gson.a? = null
        val timestampTypeAdapter: com.google.gson.a
        val sqlDateTypeAdapter: com.google.gson.a
        val dateType_ = Date::class.java
        val TIMESTAMP = Timestamp::class.java
        val dateType_2 = java.sql.Date::class.java
        // The three date adapters are added only when neither style equals 2.
        if (dateStyle != 2 && timeStyle != 2)
        {
            dateTypeAdapter = com.google.gson.a(Date::class.java, dateStyle, timeStyle)
            timestampTypeAdapter = com.google.gson.a(Timestamp::class.java, dateStyle, timeStyle)
            sqlDateTypeAdapter = com.google.gson.a(java.sql.Date::class.java, dateStyle, timeStyle)

            val classAdapter = o.a_4

            factories.add(q(dateType_, dateTypeAdapter))
            factories.add(q(TIMESTAMP, timestampTypeAdapter))
            factories.add(q(dateType_2, sqlDateTypeAdapter))
        }
        // The instance gets the builder's settings and the merged factory list built above.
        return Gson(gsonBuilder.a, gsonBuilder.c, gsonBuilder.d_4,
            false, false, false, gsonBuilder.i, false, gsonBuilder.j, false, gsonBuilder.b,
            df, gsonBuilder.g, gsonBuilder.h,
            gsonBuilder.e, gsonBuilder.f, factories as List<Nothing>)
    }

    /**
     * @return Singleton instance of @ApiClient class.
     */
    companion object
    {
        // Kotlin's default lazy is synchronized, so the initializer runs once and every caller
        // shares the holder's instance.
        private val lazyInstance: Lazy<ApiClient> = lazy(initializer = InstanceFactory.instance)
        fun getInstance(): ApiClient = lazyInstance.value
    }

    object InstanceHolder
    {
        // Created on first access to InstanceHolder.
        val apiInstance = ApiClient()
    }

    /**
     * @return create or return Retrofit for the API host
     */
    fun getApiRetrofit(): Retrofit
    {
        // Built on the first call and reused; each host gets its own OkHttpClient.
        if (apiRetrofit == null)
        {
            val client = createHttpClient()
            // MediaTypes is registered before the Gson factory, so Retrofit consults it first.
            apiRetrofit = Retrofit.Builder()
                .baseUrl("https://oapi.example/")
                .addConverterFactory(MediaTypes())
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(client)
                .build()
        }
        return apiRetrofit!!
    }

    /**
     * @return create or return Retrofit for the NG host
     */
    fun getNgRetrofit(): Retrofit
    {
        if (ngRetrofit == null)
        {
            val client = createHttpClient()
            ngRetrofit = Retrofit.Builder()
                .baseUrl("https://ng.example/")
                .addConverterFactory(MediaTypes())
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(client)
                .build()
        }
        return ngRetrofit!!
    }
}
