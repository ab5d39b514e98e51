/*
 * Uploads image files chosen in the app to a backend as multipart posts from a queued background
 * service, reporting progress in a notification and results through local broadcasts.
 * onStartCommand passes each intent to the worker thread. There, onHandleIntent reads the source,
 * path list and upload URL, resets the counters, and then either sends both sides of a document in
 * one request through uploadIdProofImages or walks the path list with uploadImage. On the
 * addprofilepic path each image is posted in turn, and each success or failure feeds
 * updateProgressNotification. Once every path is accounted for, that method swaps the custom
 * progress notification for a completion one. The path list, upload position and counters are
 * shared between the worker thread and a main-thread receiver that drops removed images, and both
 * sides change them under the service's own lock.
 */
package nortetor.app.view.photo

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.ArrayMap
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.appsflyer.AppsFlyerLib
import com.google.gson.Gson
import nortetor.app.R
import nortetor.app.analytics.AppAnalytics
import nortetor.app.common.AppUtils
import nortetor.app.model.PrefsManager
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiErrorListener
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.api.RequestInterceptor
import nortetor.app.model.api.Tls12SocketFactory
import nortetor.app.model.entity.BaseResponse
import nortetor.app.model.entity.TrustBadgeUploadParser
import nortetor.app.view.SplashScreenActivity
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.TlsVersion
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * IntentService runs queued start requests one after another on a single worker thread, and the
 * same instance keeps its fields from one request to the next, which is why onHandleIntent resets
 * them. As an ApiErrorListener it also receives the callbacks of the main-photo call.
 */
class ImageUploadService : IntentService("nortetor.app"), ApiErrorListener {

    /**
     * Rebuilt by every uploadImage and uploadIdProofImages call against the current uploadUrl, so
     * nothing may read it before one of those calls has run.
     */
    lateinit var imageApi: ApiInterface
    /**
     * Built once, when the service object is created, from the shared ApiClient's Retrofit rather
     * than from uploadUrl; only the main-photo call uses it.
     */
    val mainPhotoApi = ApiClient.getInstance().apiRetrofit!!.create(ApiInterface::class.java)
    /**
     * Comes from the ImagesPathList extra. The receiver removes entries while uploads run, so its
     * size can drop below totalCount.
     */
    var imagePaths: ArrayList<String>? = null
    /**
     * Set to the list size when a request starts. Removals don't lower it; they raise removedCount
     * instead, so the run ends when uploaded + failed + removed reaches it.
     */
    var totalCount: Int = 0
    var uploadedCount: Int = 0
    var failedCount: Int = 0
    var removedCount: Int = 0
    @Volatile
    var uploadPosition: Int = 0
    /**
     * Position whose PHOTOID goes to callMainPhotoAPI after a successful upload. It is -1, meaning
     * none, when the extra is missing, and it is compared with uploadPosition, which removals can
     * shift.
     */
    var mainPhotoPosition: Int = -1
    var uploadUrl: String? = null
    /**
     * Read from the extra named by AppUtils.frontAndBackKey. A value of 1 selects the two-sided
     * upload and the EKYC branch of handleTrustBadgeResponse.
     */
    var uploadType: Int = 0
    /**
     * Picks the endpoint, the notification and the broadcast. It is compared case-insensitively
     * against fixed source names throughout the class.
     */
    var photoPageSource: String? = null
    /**
     * JSON text whose DOCNAME, DOCPAGE and INVOID values are copied into the trust badge requests.
     */
    var trustBadgeObject: String? = null
    /**
     * Created in showUploadNotification but not posted there; only showCompletionNotification
     * posts it.
     */
    var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * remoteViews is the custom progress view, and notification is the object that shows it.
     * updateProgressNotification changes the view's text and posts this same notification again
     * under id 1.
     */
    var remoteViews: RemoteViews? = null
    var notification: Notification? = null
    var notificationIcon: Int = 0


    companion object {
        /**
         * Shared by all instances. It is set in showUploadNotification and then used with !! by
         * both notification updates, so that method has to run first.
         */
        var notificationManager: NotificationManager? = null
    }

    /**
     * Posts the progress notification under notificationId, using a custom RemoteViews layout that
     * shows uploaded/total and a localized title. Any exception stops the service.
     */
    fun showUploadNotification(notificationId: Int) {
        try {
            notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val stackBuilder = TaskStackBuilder.create(this)
            remoteViews = RemoteViews(packageName, R.layout.image_upload_notification)
            notificationIcon = if (Build.VERSION.SDK_INT < 22) {
                R.drawable.ic_notify_logo
            } else {
                R.drawable.ic_notify_logo
            }
            // Channels exist only from Android O on. The channel id also serves as its visible
            // name, and creating a channel again with an existing id does not make a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = getString(R.string.channel_system_comm_id)
                val mChannel = NotificationChannel(channelId, channelId,
                        NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager!!.createNotificationChannel(mChannel)
            }

            val title: String

            // Each listed language code picks its own localized title; any code not listed gets
            // the Tamil string.
            if (AppUtils.Companion.getLanguage(applicationContext).equals("en", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_en)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("hi", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_hindi)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("tl", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_telugu)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("bn", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_bengali)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("mt", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_marathi)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("or", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_oriya)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("gj", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_gujarathi)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("ml", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_malayalam)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("kn", ignoreCase = true)) {
                title = getString(R.string.upload_in_progress_kanada)
            } else {
                title = getString(R.string.upload_in_progress_tamil)
            }
            // Not the notification posted now. It receives the stack PendingIntent below and is
            // kept for showCompletionNotification.
            notificationBuilder = NotificationCompat.Builder(this, getString(R.string.channel_system_comm_id))

            val notifyBuilder = NotificationCompat.Builder(applicationContext, getString(R.string.channel_system_comm_id))
            notifyBuilder.setContentTitle(getString(R.string.app_name))
            notifyBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            notifyBuilder.setSound(null)
            notifyBuilder.setColor(ContextCompat.getColor(applicationContext, R.color.splash_bg))
            notifyBuilder.setSmallIcon(notificationIcon)
            notification = notifyBuilder.build()
            // For registrationAddPhoto only an empty Intent is stacked, and the progress
            // notification gets auto-cancel. Other sources stack SplashScreenActivity with the
            // FromPushNotify and MessageType extras.
            if (photoPageSource.equals("registrationAddPhoto", ignoreCase = true)) {
                val intent = Intent()
                notification!!.flags = notification!!.flags or Notification.FLAG_AUTO_CANCEL
                stackBuilder.addNextIntent(intent)
            } else {
                val notificationIntent = Intent(this, SplashScreenActivity::class.java)
                notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                notificationIntent.putExtra("FromPushNotify", true)
                notificationIntent.putExtra("MessageType", 8)
                stackBuilder.addNextIntent(notificationIntent)
            }
            // The counts were just reset in onHandleIntent, so this reads 0/N, for example 0/3 for
            // three paths.
            val finalTextString = "$uploadedCount/$totalCount"
            remoteViews!!.setTextViewText(R.id.upload_status, finalTextString)
            remoteViews!!.setTextViewText(R.id.text_lower_common, AppUtils.Companion.toSpanned(title))
            val bundle = Bundle()
            var pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT

            // FLAG_IMMUTABLE exists from API 23 on, and from API 31 on every PendingIntent must
            // declare whether it is mutable.
            if (Build.VERSION.SDK_INT >= 23) {
                pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
            // and replaces its extras.
            val resultPendingIntent: PendingIntent? = stackBuilder.getPendingIntent(0, pendingIntentFlags, bundle)

            notificationBuilder!!.setContentIntent(resultPendingIntent)
            // The posted notification shows remoteViews as its content; updateProgressNotification
            // later changes this same object.
            notification!!.contentView = remoteViews
            var notHandLaunchPendingIntent: PendingIntent

            // The posted progress notification's tap target is a PendingIntent for this empty
            // Intent, not the task stack built above.
            val notificationIntent = Intent()
            notificationIntent.flags = Intent.FLAG_ACTIVITY_NO_USER_ACTION
            if (Build.VERSION.SDK_INT > 23) {
                notHandLaunchPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlags)
                notification!!.contentIntent = notHandLaunchPendingIntent
            } else {
                notHandLaunchPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, pendingIntentFlags)

                notification!!.contentIntent = notHandLaunchPendingIntent
            }

            // Nothing is posted when the counts already match. An empty path list, for example,
            // gives 0 < 0, which is false.
            if (uploadedCount < totalCount)
                notificationManager!!.notify(notificationId, notification)
        } catch (ex: Exception) {
            this.stopSelf()
        }
    }

    /*Enables TLS 1.2 for devices below API 22*/
    fun enableTls12(client: OkHttpClient.Builder): OkHttpClient.Builder {
        // From API 22 on, the builder comes back untouched. Callers ignore the return value, which
        // works because OkHttpClient.Builder is changed in place.
        if (Build.VERSION.SDK_INT < 22) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")
                // Passing nulls makes the context use the platform's default key managers, trust
                // managers and random source.
                sc.init(null, null, null)
                val trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(null as KeyStore?)

                val trustManagers = trustManagerFactory.trustManagers
                // sslSocketFactory needs the matching X509TrustManager, so anything other than
                // exactly one default X509 manager throws. The catch below swallows that throw,
                // and the remaining steps are skipped.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
                }
                val trustManager = trustManagers[0] as X509TrustManager

                client.sslSocketFactory(Tls12SocketFactory(sc.socketFactory), trustManager)

                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()

                // The spec list holds TLS 1.2 with modern ciphers first, then the compatible TLS
                // spec, then CLEARTEXT, without which OkHttp refuses http URLs.
                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)
                client.connectionSpecs(specs)
            } catch (exc: Exception) {

            }

        }
        return client
    }

    /*Broadcasts Horoscope file upload api result*/
    fun broadcastHoroscopeUploadResult(uploadStatus: Boolean) {
        // Listeners for HoroscopeUploadCompleted read UploadStatus. It is false for any reply that
        // is not a success, a missing body included.
        val intent = Intent("HoroscopeUploadCompleted")
        intent.putExtra("UploadStatus", uploadStatus)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /*Trust badge upload api response handling*/
    fun handleTrustBadgeResponse(passportUploadResp: TrustBadgeUploadParser?) {
        // The reply is judged by one of two rules. With uploadType 1 the EKYC fields decide, and
        // buildNumber tells the next uploadIdProofImages which sides to send: 0 for both, 1 for
        // front, 2 for back. Otherwise RESPONSECODE and ERRCODE decide. sessionCount is 1 on
        // success and 2 on failure.
        var status = true
        var message: String? = null
        if (uploadType == 1) {
            // Both codes 0 with EKYCSTATUS 1 is the only success in this branch. A null response
            // fails every test and lands in the last else.
            if (passportUploadResp != null && passportUploadResp.ERRCODEF == 0 && passportUploadResp.ERRCODEB == 0
                    && passportUploadResp.EKYCSTATUS == 1) {
                AppUtils.Companion.buildNumber = 0
                AppUtils.Companion.sessionCount = 1
                status = true
            } else if (passportUploadResp != null && passportUploadResp.EKYCSTATUS == 0
                    && passportUploadResp.ERRCODEF == 0 && passportUploadResp.ERRCODEB == 500) {
                // Front accepted (0) and back rejected (500): only the back side is asked for
                // again.
                AppUtils.Companion.buildNumber = 2
                AppUtils.Companion.sessionCount = 2
                status = false
            } else if (passportUploadResp != null && passportUploadResp.EKYCSTATUS == 0
                    && ((passportUploadResp.ERRCODEF == 500 && passportUploadResp.ERRCODEB != 500)
                    || passportUploadResp.ERRCODEB == 0)) {
                // This branch is tested after the back-only one, so front 0 with back 500 never
                // lands here. It covers front 500 with back other than 500, or back 0, with
                // EKYCSTATUS 0, and asks for the front side only.
                AppUtils.Companion.buildNumber = 1
                AppUtils.Companion.sessionCount = 2
                status = false
            } else {
                // Every other case asks for both sides again. For example, EKYCSTATUS 0 with both
                // codes 500 fails both halves of the third test, and a null response ends up here
                // too.
                AppUtils.Companion.buildNumber = 0
                AppUtils.Companion.sessionCount = 2
                status = false
            }
            message = passportUploadResp?.MESSAGETEXT
        } else {
            // Success needs RESPONSECODE 1 and ERRCODE 0. Anything else, a null body included, is
            // tracked as an analytics event with the error code and the stored MatriId; a null
            // body gives the label ErrorCode_null.
            if (passportUploadResp != null && passportUploadResp.RESPONSECODE == 1 && passportUploadResp.ERRCODE == 0) {
                status = true
                AppUtils.Companion.sessionCount = 1
            } else {
                status = false
                AppUtils.Companion.sessionCount = 2
                val label = "ErrorCode_" + passportUploadResp?.ERRCODE
                val value = ("Matriid_" + PrefsManager.getInstance(this).getValue("MatriId", "")
                        + " ApiUrl_nbphoto_addtrustbadge_php")
                val key: String = "ClassName_" + ImageUploadService::class.java.simpleName
                AppAnalytics.trackEvent(this, label, value, key)
            }
            message = passportUploadResp?.MESSAGE
        }
        // The response is stored as JSON in AppUtils.deviceJson. If it can't be turned into a
        // JSONObject, the exception is swallowed and the old value stays.
        try {
            val gson = Gson()
            val jsonInString = gson.toJson(passportUploadResp)

            AppUtils.Companion.deviceJson = JSONObject(jsonInString)
        } catch (exception: Exception) {

        }

        val passportUploadIntent = Intent("TrustBadgeUploadCompleted")
        passportUploadIntent.putExtra("UploadStatus", status)
        // Appending "" makes a null message arrive as the text "null" rather than as a missing
        // extra.
        passportUploadIntent.putExtra("UploadMessage", message + "")
        LocalBroadcastManager.getInstance(this).sendBroadcast(passportUploadIntent)

    }

    /**
     * Replaces the custom-view progress notification under the same id with a standard one.
     * setProgress(0, 0, false) removes the bar, and auto-cancel lets a tap dismiss it. The service
     * stops itself once its queue is empty, so requests queued behind this run still upload.
     */
    fun showCompletionNotification(notificationId: Int, title: String, messageBody: String) {
        notificationBuilder!!.setContentTitle(AppUtils.Companion.toSpanned(title))
        notificationBuilder!!.setColor(ContextCompat.getColor(applicationContext, R.color.splash_bg))
        notificationBuilder!!.setSmallIcon(notificationIcon)
        notificationBuilder!!.setSound(null)
        notificationBuilder!!.setContentText(AppUtils.Companion.toSpanned(messageBody))

        notificationBuilder!!.setProgress(0, 0, false)

        notificationBuilder!!.setAutoCancel(true)

        notificationManager!!.cancel(notificationId)
        notificationManager!!.notify(notificationId, notificationBuilder!!.build())
    }

    /**
     * Example: 3 of 5 uploaded with 1 failed gives "3/5   1 - " plus the failed label. One removal
     * appends "    1 - " plus the removed label. Language codes outside the listed ones fall back
     * to the Tamil strings. The worker thread and the cancel receiver both call it, one at a time.
     */
    @Synchronized
    fun updateProgressNotification() {
        val body: String
        // The text starts with uploaded/total; the failed count and its label are added only when
        // some uploads have failed.
        if (failedCount > 0) {
            if (AppUtils.Companion.getLanguage(applicationContext).equals("en", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_en)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("hi", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_hindi)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("tl", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_telugu)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("bn", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_bengali)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("mt", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_marathi)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("or", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_oriya)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("gj", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_gujarathi)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("ml", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_malayalam)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("kn", ignoreCase = true)) {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_kanada)}"
            } else {
                body = "$uploadedCount/$totalCount   $failedCount - ${getString(R.string.failed_tamil)}"
            }
        } else {
            body = "$uploadedCount/$totalCount"
        }

        // Starts equal to body, so with no removals both strings are the same.
        var removedBody = body
        if (removedCount > 0) {
            if (AppUtils.Companion.getLanguage(applicationContext).equals("en", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_en)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("hi", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_hindi)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("tl", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_telugu)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("bn", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_bengali)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("mt", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_marathi)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("or", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_oriya)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("gj", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_gujarathi)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("ml", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_malayalam)}"
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("kn", ignoreCase = true)) {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_kanada)}"
            } else {
                removedBody = "$body    $removedCount - ${getString(R.string.removed_tamil)}"
            }
        }
        // The run is done when every original path has been counted as uploaded, failed or
        // removed. With 5 paths, 3 uploaded, 1 failed and 1 removed give 3+1+1 = 5, which ends the
        // run even though imagePaths now holds only 4 entries.
        if ((uploadedCount + failedCount + removedCount) >= totalCount) {
            // ImageUploadCompleted carries no extras.
            val intent = Intent("ImageUploadCompleted")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            if (AppUtils.Companion.getLanguage(applicationContext).equals("en", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_en)
                // Id 1 matches the id onHandleIntent passes to showUploadNotification, so the
                // completion notification takes the progress notification's place instead of
                // appearing beside it.
                showCompletionNotification(1, title, removedBody)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("hi", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_hindi)
                showCompletionNotification(1, title, removedBody)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("tl", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_telugu)
                showCompletionNotification(1, title, removedBody)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("bn", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_bengali)
                showCompletionNotification(1, title, removedBody)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("mt", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_marathi)
                showCompletionNotification(1, title, removedBody)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("or", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_oriya)
                showCompletionNotification(1, title, removedBody)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("gj", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_gujarathi)
                showCompletionNotification(1, title, removedBody)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("ml", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_malayalam)
                showCompletionNotification(1, title, removedBody)
            } else if (AppUtils.Companion.getLanguage(applicationContext).equals("kn", ignoreCase = true)) {
                val title = getString(R.string.upload_complete_kanada)
                showCompletionNotification(1, title, removedBody)
            } else {
                val title = getString(R.string.upload_complete_tamil)
                showCompletionNotification(1, title, removedBody)
            }
            // Only paths that contain the package name are deleted. Paths removed through the
            // receiver are no longer in the list, so their files stay on disk.
            try {
                imagePaths!!.forEach {
                    if (it.contains(packageName)) {
                        val file = File(it)
                        if (file.exists()) {
                            file.delete()
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else {
            // While the run continues, the custom view's status text is replaced and the same
            // notification is posted again under id 1.
            remoteViews!!.setTextViewText(R.id.upload_status, removedBody)
            notification!!.contentView = remoteViews
            notificationManager!!.notify(1, notification)

        }

    }

    /*Uploads the image at the given path according to the photo page source*/
    fun uploadImage(context: Context, image: String) {
        // Each call builds a new OkHttp client, with 120-second connect, read and write timeouts,
        // and a new Retrofit on uploadUrl.
        val interceptor = RequestInterceptor()
        val client = OkHttpClient.Builder().addInterceptor(interceptor)
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS)
        enableTls12(client)
        val okHttpClient = client.build()

        val mRetrofit = Retrofit.Builder().baseUrl(uploadUrl)
                .addConverterFactory(GsonConverterFactory.create(ApiClient.getInstance().createGson()))

                .client(okHttpClient).build()

        imageApi = mRetrofit.create(ApiInterface::class.java)
        val file = File(image)
        // The file is read when the request is written, not here. A missing file fails inside
        // execute(), and the exception climbs through any nested calls to onHandleIntent's catch,
        // which stops the service.
        val requestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)
        val part = MultipartBody.Part.createFormData("UPLOADPHOTO", file.name, requestBody)
        val matrIdBody = RequestBody.create("text/plain".toMediaTypeOrNull(),
                PrefsManager.getInstance(context).getValue("MatriId", "").toString())
        val langBody = RequestBody.create("text/plain".toMediaTypeOrNull(), AppUtils.Companion.getLanguage(applicationContext))
        val outPutTypeBody = RequestBody.create("text/plain".toMediaTypeOrNull(), "1")
        val atnbody = RequestBody.create("text/plain".toMediaTypeOrNull(), PrefsManager.getInstance(context).getValue("ATN", "").toString())
        val rtnbody = RequestBody.create("text/plain".toMediaTypeOrNull(), PrefsManager.getInstance(context).getValue("RTN", "").toString())
        val appBody = RequestBody.create("text/plain".toMediaTypeOrNull(), 115.toString())

        // Every endpoint gets the same text fields: ID, ATN and RTN from prefs, LANG, OUTPUTTYPE
        // set to "1" and APPTYPE set to "115".
        var requestBodyMap = ArrayMap<String, RequestBody>()
        requestBodyMap["ID"] = matrIdBody
        requestBodyMap["LANG"] = langBody
        requestBodyMap["OUTPUTTYPE"] = outPutTypeBody
        requestBodyMap["ATN"] = atnbody
        requestBodyMap["RTN"] = rtnbody
        requestBodyMap["APPTYPE"] = appBody
        // The horoscope and trust badge branches send only the path at uploadPosition and never
        // advance it, so one request uploads one file for these sources.
        if (photoPageSource.equals("HoroscopeFromGallery", ignoreCase = true)
                || photoPageSource.equals("HoroscopeFromCamera", ignoreCase = true)) {
            val call = imageApi.uploadImageFile("nbphoto/uploadhoroscope.php", requestBodyMap, part)
            // execute() blocks the worker thread. A network error throws out to onHandleIntent,
            // and a reply with a non-2xx status gives a null body, which counts as a failure.
            val uploadHoroscopeResp = call!!.execute().body()
            if (uploadHoroscopeResp != null && uploadHoroscopeResp.RESPONSECODE == 1 && uploadHoroscopeResp.ERRCODE == 0) {
                broadcastHoroscopeUploadResult(true)
            } else {
                broadcastHoroscopeUploadResult(false)
                val label = "ErrorCode_" + uploadHoroscopeResp?.ERRCODE
                val value = ("Matriid_" + PrefsManager.getInstance(this).getValue("MatriId", "")
                        + " ApiUrl_nbphoto_uploadhoroscope_php")
                val key: String = "ClassName_" + ImageUploadService::class.java.simpleName
                AppAnalytics.trackEvent(this, label, value, key)
            }
        } else if (photoPageSource.equals("TrustBadgeUpload", ignoreCase = true)
                || photoPageSource.equals("IdProofFromCamera", ignoreCase = true)) {
            try {
                // Malformed JSON is caught, and the request then goes out without DOCNAME, DOCPAGE
                // and INVOID. A key that is missing is sent as an empty string. A null
                // trustBadgeObject throws past this catch and reaches onHandleIntent.
                val jsonObject = JSONObject(trustBadgeObject!!)
                requestBodyMap["DOCNAME"] = RequestBody.create("text/plain".toMediaTypeOrNull(),
                        jsonObject.opt("DOCNAME")?.toString() ?: "")
                requestBodyMap["DOCPAGE"] = RequestBody.create("text/plain".toMediaTypeOrNull(),
                        jsonObject.opt("DOCPAGE")?.toString() ?: "")

                requestBodyMap["INVOID"] = RequestBody.create("text/plain".toMediaTypeOrNull(),
                        jsonObject.opt("INVOID")?.toString() ?: "")

            } catch (ex: JSONException) {
            }
            val call = imageApi.uploadTrustBadgeFile("nbphoto/addtrustbadge.php", requestBodyMap, part)
            val passportUploadResp = call!!.execute().body()
            handleTrustBadgeResponse(passportUploadResp)
        } else {
            val call = imageApi.uploadProfileImageFile("nbphoto/addprofilepic.php", requestBodyMap, part)
            val uploadPhotoResp = call!!.execute().body()
            // Success needs RESPONSECODE 1 and ERRCODE 0. The broadcast position is the current
            // uploadPosition, which removals may have shifted away from the image's original
            // index.
            if (uploadPhotoResp != null && uploadPhotoResp.RESPONSECODE == 1 && uploadPhotoResp.ERRCODE == 0) {
                uploadedCount += 1
                val position = uploadPosition
                val broadCastIntent = Intent("ImageUploadedAt")
                broadCastIntent.putExtra("ImageUploadedPosition", position)
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent)
                // With the default mainPhotoPosition of -1 this never matches (a first photo
                // cancelled while it uploads leaves the position at -1), so no main-photo call is
                // made. Otherwise the call is enqueued asynchronously with request type 8, and its
                // failures reach onError, which only logs.
                if (uploadPosition == mainPhotoPosition && mainPhotoPosition != -1) {
                    val matrIdBody = PrefsManager.getInstance(applicationContext).getValue("MatriId", "").toString()
                    val headersMap = AppUtils.Companion.buildHeaders(applicationContext)
                    headersMap["ID"] = matrIdBody
                    headersMap["PHOTOID"] = uploadPhotoResp.PHOTOID
                    headersMap["RTN"] = PrefsManager.getInstance(applicationContext).getValue("RTN", "").toString()
                    headersMap["ATN"] = PrefsManager.getInstance(applicationContext).getValue("ATN", "").toString()
                    val call: Call<BaseResponse>? = mainPhotoApi.callMainPhotoAPI(headersMap)
                    if (call != null) {
                        ApiClient.getInstance().enqueueWithLogging(call, this, 8, this)
                    }
                }
                // AddedPhotoCount goes up by one for each successful image, because subtracting -1
                // adds one.
                var photoCount = PrefsManager.getInstance(this.applicationContext).getValue("AddedPhotoCount", 0) as Int
                photoCount = photoCount - -1
                PrefsManager.getInstance(this.applicationContext).putValue("AddedPhotoCount", photoCount, 1)
                updateProgressNotification()
            } else {
                // A failed image still counts toward the end condition in
                // updateProgressNotification, and the run moves on to the next path.
                failedCount++
                updateProgressNotification()
                val label = "ErrorCode_" + uploadPhotoResp?.ERRCODE
                val value = ("Matriid_" + PrefsManager.getInstance(this).getValue("MatriId", "")
                        + " ApiUrl_nbphoto_addprofilepic_php")
                val key: String = "ClassName_" + ImageUploadService::class.java.simpleName
                AppAnalytics.trackEvent(this, label, value, key)
            }

            // Advances on both success and failure, so one failed image never stops the run. Each
            // further image is a nested call, one stack frame per image, until uploadPosition
            // reaches the end of the path list. A cancel on the main thread may shrink the list
            // meanwhile, so the next path is taken under the same lock.
            val nextImage = synchronized(this) {
                uploadPosition++
                imagePaths!!.getOrNull(uploadPosition)
            }
            if (nextImage != null)
                uploadImage(applicationContext, nextImage)

        }

    }

    /*Uploads id proof images*/
    fun uploadIdProofImages(context: Context, imagePaths: ArrayList<String>) {
        // Uses the same client setup and common fields as uploadImage, but both sides of a
        // document go in one request, with the sides chosen by AppUtils.buildNumber.
        val interceptor = RequestInterceptor()
        val client = OkHttpClient.Builder().addInterceptor(interceptor)
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS)
        enableTls12(client)
        val okHttpClient = client.build()

        val mRetrofit = Retrofit.Builder().baseUrl(uploadUrl)
                .addConverterFactory(GsonConverterFactory.create(ApiClient.getInstance().createGson()))

                .client(okHttpClient).build()

        imageApi = mRetrofit.create(ApiInterface::class.java)
        val frontPart: MultipartBody.Part?
        val backPart: MultipartBody.Part?
        if (AppUtils.Companion.buildNumber == 0) {/*Add front and back photos*/
            // In every case FRONTPHOTO is built from imagePaths[0] and BACKPHOTO from
            // imagePaths[1]. Cases 0 and 2 need at least two paths; with fewer, the index error
            // ends the run through onHandleIntent's catch.
            val backFile = File(imagePaths[0])
            val frontFile = File(imagePaths[1])
            val frontRequestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), frontFile)
            val backRequestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), backFile)
            backPart = MultipartBody.Part.createFormData("BACKPHOTO", frontFile.name, frontRequestBody)
            frontPart = MultipartBody.Part.createFormData("FRONTPHOTO", backFile.name, backRequestBody)
        } else if (AppUtils.Companion.buildNumber == 1) { // Add front photo only
            val backFile = File(imagePaths[0])
            val backRequestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), backFile)

            frontPart = MultipartBody.Part.createFormData("FRONTPHOTO", backFile.name, backRequestBody)
            backPart = null

        } else if (AppUtils.Companion.buildNumber == 2) {/*Add back photo only*/
            val backFile = File(imagePaths[1])
            val backRequestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), backFile)
            backPart = MultipartBody.Part.createFormData("BACKPHOTO", backFile.name, backRequestBody)
            frontPart = null
        } else {

            // Any other buildNumber sends neither file part.
            frontPart = null
            backPart = null
        }

        val matrIdBody = RequestBody.create("text/plain".toMediaTypeOrNull(),
                PrefsManager.getInstance(context).getValue("MatriId", "").toString())
        val langBody = RequestBody.create("text/plain".toMediaTypeOrNull(), AppUtils.Companion.getLanguage(applicationContext))
        val outPutTypeBody = RequestBody.create("text/plain".toMediaTypeOrNull(), "1")
        val atnbody = RequestBody.create("text/plain".toMediaTypeOrNull(), PrefsManager.getInstance(context).getValue("ATN", "").toString())
        val rtnbody = RequestBody.create("text/plain".toMediaTypeOrNull(), PrefsManager.getInstance(context).getValue("RTN", "").toString())
        val appBody = RequestBody.create("text/plain".toMediaTypeOrNull(), 115.toString())
        var requestBodyMap = ArrayMap<String, RequestBody>()
        requestBodyMap["ID"] = matrIdBody
        requestBodyMap["LANG"] = langBody
        requestBodyMap["OUTPUTTYPE"] = outPutTypeBody
        requestBodyMap["ATN"] = atnbody
        requestBodyMap["RTN"] = rtnbody
        requestBodyMap["APPTYPE"] = appBody
        // Other sources build the parts but send nothing and broadcast nothing.
        if (photoPageSource.equals("TrustBadgeUpload", ignoreCase = true)
                || photoPageSource.equals("IdProofFromCamera", ignoreCase = true)) {
            try {
                val jsonObject = JSONObject(trustBadgeObject!!)
                requestBodyMap["DOCNAME"] = RequestBody.create("text/plain".toMediaTypeOrNull(),
                        jsonObject.opt("DOCNAME")?.toString() ?: "")
                requestBodyMap["DOCPAGE"] = RequestBody.create("text/plain".toMediaTypeOrNull(),
                        jsonObject.opt("DOCPAGE")?.toString() ?: "")

                requestBodyMap["INVOID"] = RequestBody.create("text/plain".toMediaTypeOrNull(),
                        jsonObject.opt("INVOID")?.toString() ?: "")
            } catch (ex: JSONException) {
            }
            // The reply goes through handleTrustBadgeResponse, whose uploadType 1 branch sets
            // buildNumber again for the next attempt.
            val call = imageApi.uploadMultiTrustBadgeFile("nbphoto/passportupload.php", requestBodyMap, frontPart, backPart)
            val passportUploadResp = call!!.execute().body()
            handleTrustBadgeResponse(passportUploadResp)
        }
    }

    /**
     * The only call that reports here is the main-photo call, enqueued with request type 8. Errors
     * are only logged, and the upload run carries on.
     */
    override fun onError(requestType: Int, errormsg: String, mApiUrl: String) {
        Log.d("MainPhoto", errormsg + "")
    }

    override fun onResponseError(requestType: Int, response: Response<*>, mApiUrl: String) {
    }

    override fun onDestroy() {
        this.stopSelf()
        super.onDestroy()
        Log.d("RemovedPosition", "onDestroy")
        // Undoes the registration made in onHandleIntent.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadedReceiver)
    }

    override fun onHandleIntent(intent: Intent?) {
        try {
            // A null intent throws here, and the catch below stops the service.
            uploadType = intent!!.getIntExtra(AppUtils.Companion.frontAndBackKey, 0)
            photoPageSource = intent.getStringExtra("PhotoPageSource")
            trustBadgeObject = intent.getStringExtra("TrustBadgeObject")
            val filter = IntentFilter()
            filter.addAction("RemoveImageUploadedAt")

            // Registered per intent, once (a queued request drops the earlier registration), and
            // unregistered in onDestroy.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadedReceiver)
            LocalBroadcastManager.getInstance(this).registerReceiver(uploadedReceiver, filter)
            // With no network, nothing is uploaded or broadcast, and the counters keep the values
            // from the previous request.
            if (AppUtils.Companion.isNetworkAvailable(this)) {
                // If a JVM system property named nortetor.backend is set, it takes precedence over
                // the ImageUploadUrl extra.
                uploadUrl = System.getProperty("nortetor.backend", intent.getStringExtra("ImageUploadUrl"))
                mainPhotoPosition = intent.getIntExtra("MainPhotoPosition", -1)
                // A missing ImagesPathList makes the !! on the next line throw, and the catch
                // turns that into stopSelf.
                imagePaths = intent.getStringArrayListExtra("ImagesPathList")
                totalCount = imagePaths!!.size
                // The counters are instance fields that survive between queued requests, so each
                // request starts them again from zero.
                uploadPosition = 0
                uploadedCount = 0
                failedCount = 0
                removedCount = 0
                // Horoscope and trust badge sources get no progress notification, and neither does
                // a null source.
                if (photoPageSource != null && !photoPageSource.equals("HoroscopeFromGallery", ignoreCase = true)
                        && !photoPageSource.equals("HoroscopeFromCamera", ignoreCase = true)
                        && !photoPageSource.equals("TrustBadgeUpload", ignoreCase = true)
                        && !photoPageSource.equals("IdProofFromCamera", ignoreCase = true)) {
                    showUploadNotification(1)
                }
                // uploadType 1 with an ID source sends both sides in one request. Every other case
                // starts uploadImage at path 0, and an empty list throws an index error there,
                // which the catch turns into stopSelf.
                if ((uploadType == 1 && photoPageSource.equals("IdProofFromCamera", ignoreCase = true))
                        || (uploadType == 1 && photoPageSource.equals("TrustBadgeUpload", ignoreCase = true))) {
                    uploadIdProofImages(applicationContext, imagePaths!!)
                } else {
                    uploadImage(applicationContext, imagePaths!![uploadPosition])
                }

            }
        } catch (ex: Exception) {
            this.stopSelf()
        }
    }

    /**
     * super queues the intent for onHandleIntent. START_NOT_STICKY means the system won't restart
     * the service to redeliver the intent if the process is killed. The analytics event is logged
     * on the main thread as soon as the request arrives, before any upload starts.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        /*Logs the AppsFlyer event for photos added during registration*/
        if (intent?.getStringExtra("PhotoPageSource").equals("registrationAddPhoto", ignoreCase = true)) {
            AppsFlyerLib.getInstance().logEvent(applicationContext, "Register-Add-photo", HashMap<String, Any>())
        }
        return Service.START_NOT_STICKY
    }

    /**
     * Created together with the service object and registered in onHandleIntent for
     * RemoveImageUploadedAt; the position arrives in the ImageUploadedPosition extra.
     */
    val uploadedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A position of -1 or past the end is ignored, but the notification is still
            // refreshed. Removing an entry shifts later paths down by one, so the upload position
            // moves down with a path at or before it, which is counted as uploaded or failed
            // instead. This runs on the main thread, under the worker's lock.
            val removedPosition = intent!!.getIntExtra("ImageUploadedPosition", -1)
            synchronized(this@ImageUploadService) {
                // Take paths A, B, C, D with C sending at position 2. Removing 1 moves the
                // position to 1 and leaves A, C, D, so D follows C. Removing 3 instead adds one to
                // removedCount, and C becomes the last image sent.
                if (removedPosition != -1 && imagePaths!!.size > removedPosition) {
                    if (removedPosition <= uploadPosition) uploadPosition-- else removedCount++
                    imagePaths?.removeAt(removedPosition)
                }
                updateProgressNotification()
            }
            Log.d("RemovedPosition", removedPosition.toString() + "")

        }
    }

}
