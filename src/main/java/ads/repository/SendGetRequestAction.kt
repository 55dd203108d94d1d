/*
 * Fires a GET to a URL unless the preferences cache already records it under the key, and records
 * it after a success when unique requests are enabled. The request goes through the repository's
 * API holder with long-timeout retries. Errors other than cancellation go to CrashReporter instead
 * of being thrown.
 */
package ads.repository

import app.http.NetworkError
import app.http.NetworkSuccess
import app.http.RetryPolicy
import app.prefs.PrefsCache
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.CancellationException
import netutils.createHeaders
import sdk.debug.AppLogger

internal class SendGetRequestAction(
    private val repository: AdsRepository,
    private val key: String,
    private val url: String,
) {
    suspend fun execute() {
        try {
            // The check runs under bnsLock. A dataSource that is not a PrefsCache fails the cast
            // and lands in the catch below.
            val isUrlCached = synchronized(repository.bnsLock) {
                (repository.dataSource as PrefsCache).containsUrl(
                    key,
                    url,
                    repository.uniqueRequestEnabled,
                )
            }
            if (isUrlCached) {
                AppLogger.logDebug("NETWORk", "Url already cached dont send $url")
                return
            }
            val result = repository.getBaseApi().appNextApi.get(
                url,
                createHeaders(repository.context),
                RetryPolicy.LONG_TIMEOUT,
            )
            if (result is NetworkSuccess) {
                if (repository.uniqueRequestEnabled) repository.storeUrl(key, url)
            } else if (result is NetworkError) {
                // a failed request is ignored
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that stopping the coroutine is not reported as a crash.
            if (e is CancellationException) throw e
            CrashReporter.sendReport(
                CrashReport(
                    apiCall = "sendGetRequest_execute",
                    exception = e.message.toString(),
                ),
            )
        }
    }
}
