/*
 * Joins a base URL, an optional path and optional query parameters into one URL string, keeping
 * exactly one slash between base and path and URL-encoding every key and value as UTF-8.
 */
package app.http

import java.net.URLEncoder
import sdk.debug.AppLogger

class RequestBuilder {

    fun buildUrl(
        baseUrl: String,
        path: String? = null,
        params: Map<String, Any?>? = null
    ): String {
        return try {
            val cleanBase = baseUrl.trimEnd('/')
            val cleanPath = path?.takeIf { it.isNotEmpty() }?.let { p -> if (!p.startsWith("/")) "/$p" else p } ?: ""

            val urlWithPath = cleanBase + cleanPath

            val finalUrl = if (!params.isNullOrEmpty()) {
                // Null values are dropped: {a=1, b=null, c="x y"} yields "a=1&c=x+y", since
                // URLEncoder uses form encoding.
                val queryString = params.mapNotNull { (key, value) ->
                    if (value == null) null
                    else {
                        val encodedKey = URLEncoder.encode(key, "UTF-8")
                        val encodedValue = URLEncoder.encode(value.toString(), "UTF-8")
                        "$encodedKey=$encodedValue"
                    }
                }.joinToString("&")

                // When every value was null, no "?" is appended.
                if (queryString.isEmpty()) urlWithPath else "$urlWithPath?$queryString"
            } else {
                urlWithPath
            }

            finalUrl
        } catch (e: Exception) {
            AppLogger.logError("RequestBuilder", "buildUrl crashed: ${e.message}")
            // On any failure the untouched baseUrl is returned, dropping path and params.
            baseUrl
        }


    }
}
