/*
 * Sends one HTTP request through HttpURLConnection, retrying up to the policy's attempt count, and
 * returns the first 2xx body as NetworkSuccess or the last failure as NetworkError. Each attempt
 * opens a fresh connection with its own timeout. It applies the headers, writes a form or raw body
 * for POST and PUT, reads the response, logs it, and emits inspector lines for some URLs. Non-2xx
 * codes and thrown exceptions both record lastException and call delayBeforeRetry. The finally
 * block disconnects whatever connection was opened.
 */
package app.http

import android.util.Log
import com.appnext.network.core.NetworkResult
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import sdk.debug.AppLogger
import sdk.debug.DebugInspector

 /**
  * Holds one request description; formData wins over requestBody when both are set, and a body is
  * sent only for POST or PUT.
  */
 class RetryingRequest(
     private val retryConfig: RetryPolicy,
     private val requestMethod: String,
     private val requestUrl: String,
     private val headers: Map<String, Any?>,
     private val formData: Map<String, Any?>? = null,
     private val requestBody: String? = null
 ) {

     suspend fun execute(): NetworkResult<String> {
         val maxAttempts = retryConfig.maxAttempts
         var lastException: Exception? = null

         for (attempt in 1..maxAttempts) {
             var connection: HttpURLConnection? = null
             try {
                 // Choose timeout for this attempt (fall back to last if not enough configured)
                 val timeout = retryConfig.timeoutsMs.getOrElse(attempt - 1) {
                     // Example: timeoutsMs [5000, 8000] with three attempts gives 5000, 8000,
                     // 8000; an empty list gives 10000 ms on every attempt.
                     retryConfig.timeoutsMs.lastOrNull() ?: 10_000
                 }

                 AppLogger.logInfo("NETWORK", "Attempt $attempt/$maxAttempts ➡️ $requestMethod $requestUrl (timeout=${timeout}ms)")
                 AppLogger.logInfo("NETWORK", "Headers: $headers")
                 formData?.let { AppLogger.logInfo("NETWORK", "Form data: $it") }
                 requestBody?.let { AppLogger.logInfo("NETWORK", "Body: $it") }


                 // Create URL connection
                 connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
                     // The qualified label is needed because the connection's own requestMethod
                     // would otherwise shadow this class's field inside apply.
                     this.requestMethod = this@RetryingRequest.requestMethod
                     connectTimeout = timeout
                     readTimeout = timeout
                     doInput = true

                     // Headers
                     headers.forEach { (key, value) -> setRequestProperty(key, value?.toString()) }

                     if (this@RetryingRequest.requestMethod == "POST" || this@RetryingRequest.requestMethod == "PUT") {
                         doOutput = true
                         val postData = if(formData != null) {
                             // Each entry becomes key=value with both parts URL-encoded, joined by
                             // &, so {"q": "a b", "n": 2} becomes q=a+b&n=2.
                             formData.entries.joinToString("&") { FormEncoder.encodeEntry(it) }
                         } else {
                             requestBody ?: ""
                         }
                         val contentType = if (formData != null) {
                             "application/x-www-form-urlencoded"
                         } else {
                             "application/json; charset=UTF-8"
                         }
                         // Headers were set above, so a caller-supplied Content-Type is kept and
                         // the default is used only when none was given.
                         if (getRequestProperty("Content-Type") == null) {
                             setRequestProperty("Content-Type", contentType)
                         }
                         // Write body
                         outputStream.use { os ->
                             OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                                 writer.write(postData)
                                 writer.flush()
                             }
                         }
                     }
                 }

                 // Reading responseCode sends the request and waits for the status; an IOException
                 // here goes to the catch and counts as a failed attempt.
                 val responseCode = connection.responseCode

                 // Pick correct stream
                 val inputStream = if (responseCode in 200..299) {
                     // Check if response is gzip
                     val encoding = connection.contentEncoding
                     if (encoding != null && encoding.equals("gzip", ignoreCase = true)) {
                         AppLogger.logDebug("NETWORK", "Using GZIP response")
                         GZIPInputStream(connection.inputStream)
                     } else {
                         connection.inputStream
                     }
                 } else {
                     // Gzip decoding applies only to 2xx responses; a null error stream becomes an
                     // empty stream, so the error body reads as an empty string.
                     connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
                 }

                 // Read response
                 val responseBody = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }

                 // A different final URL means the connection followed a redirect; then only the
                 // redirect is logged, not the status or body.
                 if (connection.url.toString() != requestUrl) {
                     AppLogger.logInfo("NETWORK", "Redirected from $requestUrl → ${connection.url}")
                 } else {
                     AppLogger.logInfo("NETWORK", "Response Code: $responseCode")
                     AppLogger.logInfo("NETWORK", "Response Body: $responseBody")
                 }

                 // Debug Inspector
                 if(connection.url.toString().contains("pView")) {
                     if(DebugInspector.debugEnabled) {
                         Log.i("ExampleSDK-Inspector", "[IMPRESSION] Impression fired")
                     }
                 }else if (connection.url.toString().contains("applink")) {
                     val redirectMessage =
                         if (connection.url.toString() == requestUrl) {
                             "Ad clicked"
                         } else {
                             "Ad clicked \nRedirected URL=${connection.url.toString()}"
                         }
                     val inspectorMsg = "[CLICK] $redirectMessage"
                     if(DebugInspector.debugEnabled) {
                         Log.i("ExampleSDK-Inspector", inspectorMsg)
                     }
                 }
                 // A 2xx code returns at once; any other code stores the body in lastException,
                 // waits, and moves to the next attempt, with finally still disconnecting.
                 return if (responseCode in 200..299) {
                     NetworkSuccess(data = responseBody)
                 } else {
                     lastException = Exception("HTTP error $responseCode: $responseBody")
                     AppLogger.logError("NETWORK", "Attempt $attempt failed with HTTP $responseCode")
                     delayBeforeRetry(attempt,retryConfig)
                     continue
                 }

             } catch (e: Exception) {
                 // Failures from URL parsing, connecting, writing or reading all land here and
                 // lead to another attempt until maxAttempts is used up.
                 lastException = e
                 AppLogger.logError("NETWORK", "Attempt $attempt failed with exception: ${e.message}")
                 delayBeforeRetry(attempt,retryConfig)
             } finally {
                 AppLogger.logDebug("TEST", "Before disconnect")
                 connection?.disconnect()
             }
         }

         // Reached once every attempt has failed; the generic message is used only when no attempt
         // ran, that is, when maxAttempts is zero or negative.
         return NetworkError(
             lastException ?: Exception("Network request failed after $maxAttempts attempts")
         )
     }
 }
