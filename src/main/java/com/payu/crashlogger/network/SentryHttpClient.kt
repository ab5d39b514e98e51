/*
 * Sends a JSON payload by HTTPS POST with a Sentry auth header built from the given key, then
 * parses the reply body as JSON. The first try block sets up the connection and writes the body,
 * and the connection is kept only if all of that succeeds. A second block then reads the status
 * and body. I/O failures in either stage are logged at verbose level, and an empty JSONObject is
 * returned instead of an exception.
 */
package com.payu.crashlogger.network

import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.payu.crashlogger.Logger
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.io.forEachLine
import org.json.JSONObject

class SentryHttpClient {

    companion object {
        @JvmStatic
        fun post(url: String, data: JSONObject?, timeout: Int, secret: String): JSONObject {
            // Stays null unless the whole setup below succeeds, and the later null check uses it
            // to decide whether to read a response.
            var connection: HttpsURLConnection? = null
            val payload = data?.toString()
           // The default result, so an empty object comes back whenever setup or reading fails
           // with a caught exception.
           var responseData = JSONObject()
            try {

                val baseConnection = URL(url).openConnection()
                val instrumentedConnection = FirebasePerfUrlConnection.instrument(baseConnection)
                // For a non-HTTPS URL this cast throws ClassCastException, which the catch below
                // logs, leaving connection null.
                val httpsConnection = instrumentedConnection as HttpsURLConnection
                with(httpsConnection) {
                    doOutput = true
                    requestMethod = "POST";
                    // -1 keeps the connection's default connect timeout, and only the connect
                    // timeout is ever set here, not the read timeout.
                    if(timeout != -1){
                        connectTimeout = timeout
                    }
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    setRequestProperty("X-Sentry-Auth", "Sentry sentry_version=7,sentry_client=com.payu.crashlogger/1.0.4,sentry_key=${secret}")
                    if (payload != null) {
                        // toByteArray() encodes in UTF-8, the same bytes written below, so
                        // non-ASCII characters count more than once; for example, "é" adds 2.
                        setRequestProperty("Content-Length", payload!!.toByteArray().size.toString())
                    }
                    if (payload != null) {
                        // With no payload nothing is written and the body stays empty.
                        outputStream.write(payload.toByteArray())
                    }
                }
                // Only a fully prepared connection is used below
                connection = httpsConnection

            } catch (e: Exception) {
               logVerbose("Ex ${e.message}")
            }
            if (connection != null) {
                try {
                Logger.log("Http Call to Server")
                // Reading responseCode completes the request, and any status but 200, even another
                // 2xx such as 201, takes this early exit.
                if (!(connection?.responseCode == HttpURLConnection.HTTP_OK)) {
                    Logger.log("Error ")
                    return data!!
                }
                val `is` = BufferedInputStream(connection?.inputStream);
                val br = BufferedReader(InputStreamReader(`is`))
                val sb = StringBuilder();
                // Lines are joined without separators, so line breaks in the body are dropped
                // before parsing.
                br.forEachLine { sb.append(it) }
                val data =  sb.toString();
                responseData = JSONObject(data)
                Logger.log("Data $data")
                Logger.log("response $responseData")

                Logger.log("Http Response ${connection?.responseCode}")
                } catch (e: IOException) {
                    logVerbose("Ex ${e.message}")
                }
            } else logVerbose("Http null")
            return responseData
        }

        // Logs verbose under the PAYU tag, split at line breaks into chunks of at most 4000 characters
        private fun logVerbose(message: String) {
            val length = message.length
            var start = 0
            while (start < length) {
                var lineEnd = message.indexOf('\n', start)
                if (lineEnd == -1) {
                    lineEnd = length
                }
                while (true) {
                    // A chunk ends at the line break or 4000 characters past start, whichever
                    // comes first; for example, a 9000-character line prints as 4000, 4000 and
                    // 1000.
                    val chunkEnd = Math.min(lineEnd, start + 4000)
                    // Nothing is printed unless the PAYU tag is loggable at VERBOSE, though the
                    // splitting still runs.
                    if (Log.isLoggable("PAYU", Log.VERBOSE)) {
                        Log.v("PAYU", message.substring(start, chunkEnd))
                    }
                    if (chunkEnd >= lineEnd) {
                        // Skips the newline itself, and after the last line this moves start past
                        // length, ending the loop.
                        start = chunkEnd + 1
                        break
                    }
                    // The line continues, so the next chunk starts right at chunkEnd without
                    // skipping a character.
                    start = chunkEnd
                }
            }
        }
    }
}
