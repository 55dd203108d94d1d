/*
 * Sends GET and POST calls by handing a method name, URL, headers and a retry policy to
 * RetryingRequest on the IO dispatcher, and returns whatever its execute call yields. getWithQuery
 * and post first join baseUrl and path through requestBuilder, while get passes path through
 * unchanged as the full URL. Null header maps become empty maps before the request is built. Any
 * exception is logged and wrapped in NetworkError instead of propagating, and getWithQuery and
 * post also send a CrashReport tagged with the method and path.
 */
package app.http

import com.appnext.network.core.NetworkResult
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ads.repository.CrashReporter
import sdk.debug.AppLogger

/**
 * requestBuilder defaults to a fresh RequestBuilder, and baseUrl is read only by getWithQuery and
 * post.
 */
class NetworkClient(
    val baseUrl: String,
    val requestBuilder: RequestBuilder = RequestBuilder()
) {

    suspend fun get(
        path: String,
        headers: LinkedHashMap<String, Any?>?,
        policy: RetryPolicy
    ): NetworkResult<String> {
        return try {
            val requestHeaders = headers ?: emptyMap()
            // The request runs on the IO dispatcher, so the calling thread is not held while it
            // executes, and the function suspends until a result comes back.
            withContext(Dispatchers.IO) {
                RetryingRequest(
                    retryConfig = policy,
                    requestMethod = "GET",
                    requestUrl = path,
                    headers = requestHeaders
                ).execute()
            }
        } catch (e: Exception) {
            AppLogger.logError("NETWORK", "GET failed: ${e.message}")
            NetworkError(e)
        }
    }

    suspend fun getWithQuery(
    path: String,
    headers: Map<String, Any?>?,
    params: Map<String, Any?>?,
    policy: RetryPolicy

): NetworkResult<String> {
    return try {
        // buildUrl catches its own errors and falls back to baseUrl, so a bad path or params still
        // yields a URL here rather than an exception.
        val fullUrl = requestBuilder.buildUrl(baseUrl, path, params)

        withContext(Dispatchers.IO) {
            RetryingRequest(
                retryConfig = policy,
                requestMethod = "GET",
                requestUrl = fullUrl,
                headers = headers ?: emptyMap()
            ).execute()

        }
    }catch (e: Exception) {
        AppLogger.logError("NETWORK", "GET failed: ${e.message}")
        // The report's exception text becomes "Unknown error" when the exception has no message.
        CrashReporter.sendReport(
            CrashReport(
                apiCall = "GET:$path",
                exception = e.message ?: "Unknown error",
            )
        )
        NetworkError(e)
    }
}
    suspend fun post(
        path: String,
        headers: Map<String, Any?>?,
        form: Map<String, Any?>?,
        body: String?,
        policy: RetryPolicy,

        ): NetworkResult<String> {
        return try {
            // No params are passed, so the URL has no query string and form fields travel in
            // formData with the optional raw body.
            val fullUrl = requestBuilder.buildUrl(baseUrl, path)
            withContext(Dispatchers.IO) {
                RetryingRequest(
                    retryConfig = policy,
                    requestMethod = "POST",
                    requestUrl = fullUrl,
                    requestBody = body,
                    headers = headers ?: emptyMap(),
                    formData = form
                ).execute()
            }
        } catch (e: Exception) {
            AppLogger.logError("NETWORK", "POST failed: ${e.message}")
            CrashReporter.sendReport(
                CrashReport(
                    apiCall = "POST:$path",
                    exception = e.message ?: "Unknown error",
                )
            )
            NetworkError(e)
        }
    }
}
