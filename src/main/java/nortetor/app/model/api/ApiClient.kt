package nortetor.app.model.api

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.Executor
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
    // Replies reach the listeners on the main thread, as Retrofit does on a device by itself (on
    // the JVM it would call back on OkHttp's threads).
    private val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    // Filled by getApiRetrofit when the instance is made (init below), then reused.
    @JvmField
    var apiRetrofit: Retrofit? = null
    // Filled by getNgRetrofit when the instance is made (init below), then reused.
    @JvmField
    var ngRetrofit: Retrofit? = null

    init { getApiRetrofit(); getNgRetrofit() }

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
            baseCall.request().body?.writeTo(buffer)
            url = baseCall.request().url.toString() + "&" + buffer.readUtf8()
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
                val tlsSocketFactory = Tls12SocketFactory.instance
                val sslSocketFactory: SSLSocketFactory
                sslSocketFactory = sc.socketFactory
                // The TLSv1.2 context's socket factory is wrapped in Tls12SocketFactory and paired
                // with the platform's default trust manager.
                builder.sslSocketFactory(Tls12SocketFactory(sslSocketFactory), trustManager)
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
    fun createGson(): Gson
    {
        val gsonBuilder = GsonBuilder().apply {
            setLenient()
            registerTypeAdapter(Int::class.javaPrimitiveType!!, GsonIntAdapter())
            registerTypeAdapter(Int::class.javaPrimitiveType!!, GsonIntAdapter())
        }
        // No date style is set, so create() adds no date adapters.
        return gsonBuilder.create()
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
                .baseUrl(System.getProperty("nortetor.backend", "https://oapi.example/")!!)
                .addConverterFactory(MediaTypes())
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(client)
                .callbackExecutor(mainThread)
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
                .baseUrl(System.getProperty("nortetor.backend", "https://ng.example/")!!)
                .addConverterFactory(MediaTypes())
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(client)
                .callbackExecutor(mainThread)
                .build()
        }
        return ngRetrofit!!
    }
}
