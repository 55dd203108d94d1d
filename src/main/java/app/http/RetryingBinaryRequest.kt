/*
 * Performs one HTTP exchange with HttpURLConnection and returns the body bytes as NetworkSuccess
 * or NetworkError. Each pass opens a fresh connection and writes a body for POST and PUT. It then
 * reads the success stream, gunzipped when the server says gzip, or the error stream. Finally it
 * either returns, or records the failure and waits through delayBeforeRetry before the next pass.
 * Each pass's connection is disconnected in finally, and only the last failure is reported.
 */
package app.http

import com.appnext.network.core.NetworkResult
import java.io.ByteArrayInputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import sdk.debug.AppLogger

/**
 * Tries up to maxAttempts times. Only a 2xx response ends early, returning the raw body bytes.
 * Other codes and exceptions are retried.
 */
suspend fun retryingBinaryRequest(
    retryPolicy: RetryPolicy,
    initialMethod: String,
    initialUrl: String,
    initialBody: String?,
    initialHeaders: Map<String, String>,
    initialFormData: Map<String, String>?
): NetworkResult<ByteArray> {
    // Overwritten by every failed attempt, so only the final cause survives.
    var lastException: Exception? = null
    // Declared outside the loop so that the finally block can reach the connection of the current
    // attempt.
    var connection: HttpURLConnection? = null

    // repeat is inline, so the return inside it leaves the whole function; a maxAttempts of 3 runs
    // indices 0 to 2, logged as 1/3 to 3/3.
    repeat(retryPolicy.maxAttempts) { attempt ->
        val attemptNumber = attempt + 1
        // Cleared each attempt so the finally block never disconnects the previous attempt's
        // connection again.
        connection = null

        try {
            // The timeout is picked by attempt index and reuses the last entry once the list runs
            // out, so [5000, 8000] gives 8000 on the third attempt. An empty list falls back to
            // 10000.
            val timeout = retryPolicy.timeoutsMs.getOrNull(attempt)
                ?: retryPolicy.timeoutsMs.lastOrNull()
                ?: 10000

            AppLogger.logInfo(
                "NETWORK",
                "Attempt $attemptNumber/${retryPolicy.maxAttempts} ➡️ $initialMethod $initialUrl (timeout=${timeout}ms)"
            )
            AppLogger.logInfo("NETWORK", "Headers: $initialHeaders")

            if (initialFormData != null) {
                AppLogger.logInfo("NETWORK", "Form data: $initialFormData")
            }
            if (initialBody != null) {
                AppLogger.logInfo("NETWORK", "Body: $initialBody")
            }

            // A malformed URL throws here, and the throw is caught and retried like any other
            // failure.
            val conn = (URL(initialUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = initialMethod
                // The same value bounds connecting and each single read, not the whole exchange.
                connectTimeout = timeout
                readTimeout = timeout
                doInput = true

                // Add headers
                initialHeaders.forEach { (k, v) -> setRequestProperty(k, v) }

                // Add body if POST/PUT
                if (initialMethod == "POST" || initialMethod == "PUT") {
                    doOutput = true
                    // Form data wins over a raw body. With neither, an empty body is still
                    // written.
                    val body = when {
                        // Each entry becomes text through FormEntryMapper, and the pieces are
                        // joined with "&".
                        initialFormData != null ->
                            initialFormData.entries.joinToString("&", transform = FormEntryMapper)

                        initialBody != null -> initialBody
                        else -> ""
                    }

                    // A Content-Type supplied by the caller is kept; the default only fills a gap.
                    if (getRequestProperty("Content-Type") == null) {
                        val contentType = if (initialFormData != null) {
                            "application/x-www-form-urlencoded"
                        } else {
                            "application/json; charset=UTF-8"
                        }
                        setRequestProperty("Content-Type", contentType)
                    }

                    // Opening the output stream sends the request headers, so every property must
                    // be set above; use closes both streams even when write throws.
                    outputStream.use { os ->
                        OutputStreamWriter(os, Charsets.UTF_8).use { writer ->
                            writer.write(body)
                            writer.flush()
                        }
                    }
                }
            }

            connection = conn
            // responseCode waits for the reply within readTimeout; a timeout or a refused
            // connection throws into the catch below.
            val code = conn.responseCode

            // Any 2xx code counts as success, 204 included; every other code reads the error body.
            val stream = if (code in (200..299)) {
                // Detect and handle gzip encoding
                if (conn.contentEncoding.equals("gzip", ignoreCase = true)) {
                    AppLogger.logDebug("NETWORK", "Using GZIP response")
                    GZIPInputStream(conn.inputStream)
                } else {
                    // A missing Content-Encoding header is null, and Kotlin's equals on a null
                    // receiver gives false, so the raw stream is used.
                    conn.inputStream
                }
            } else {
                // errorStream can be null, so an empty stream keeps the read below uniform.
                conn.errorStream ?: ByteArrayInputStream(ByteArray(0))
            }

            // The whole body is read into memory; closing a GZIPInputStream also closes the stream
            // it wraps.
            val binaryData = stream.use { it.readBytes() }

            AppLogger.logInfo("NETWORK", "⬅️ Binary Response Code: $code")
            AppLogger.logInfo("NETWORK", "⬅️ Binary Size: ${binaryData.size} bytes")

            if (code in (200..299)) {
                // Returns from the whole function; the finally block still disconnects.
                return NetworkSuccess(binaryData)
            }

            // The message carries the code and the body decoded with the default charset, for
            // example "HTTP error 503: busy".
            lastException = Exception("HTTP error $code: ${String(binaryData)}")
            AppLogger.logError("NETWORK", "Attempt $attemptNumber failed with HTTP $code")
            // The wait runs inside the try, so this attempt's connection is disconnected only
            // after the wait ends.
            delayBeforeRetry(attemptNumber, retryPolicy)
        } catch (e: Exception) {
            lastException = e
            AppLogger.logError("NETWORK", "Attempt $attemptNumber failed with exception: ${e.message}")
            delayBeforeRetry(attemptNumber, retryPolicy)
        } finally {
            AppLogger.logDebug("TEST", "Before disconnect")
            // Runs on every exit of an attempt, the early success return included.
            connection?.disconnect()
        }
    }

    // With maxAttempts of 0 nothing ran, so the fallback message is used.
    return NetworkError(
        lastException ?: Exception("Network request failed after ${retryPolicy.maxAttempts} attempts")
    )
}
