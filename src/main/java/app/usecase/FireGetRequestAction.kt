/*
 * Sends a GET described by GetRequestParams. It is skipped when the preferences cache already
 * holds the URL for the key, and the URL is recorded after a success when unique requests are
 * enabled. The lock, the cache and that setting come from the SDK singleton's repository, while
 * the request uses the API holder and context carried in the params. Failures other than
 * cancellation are reported through CrashReporter rather than thrown.
 */
package app.usecase

import ads.repository.CrashReporter
import app.http.NetworkError
import app.http.NetworkSuccess
import app.http.RetryPolicy
import app.prefs.PrefsCache
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.CancellationException
import netutils.createHeaders
import sdk.debug.AppLogger

internal class FireGetRequestAction(
    private val request: GetRequestParams,
) {
    suspend fun execute() {
        try {
            val repository = AppnextSDK.getInstance().sdkRepository
            // The lookup runs under the repository's bnsLock. A dataSource that is not a
            // PrefsCache throws here and is reported below.
            val isUrlCached = synchronized(
                repository.bnsLock,
            ) {
                (repository.dataSource as PrefsCache).containsUrl(
                    key = request.key,
                    url = request.url,
                    uniqueRequestEnabled = repository.uniqueRequestEnabled,
                )
            }
            if (isUrlCached) {
                AppLogger.logDebug("NETWORK", "Url already cached dont send ${request.url}")
                return
            }
            val result = request.baseApi.appNextApi.get(
                request.url,
                createHeaders(request.context),
                RetryPolicy.LONG_TIMEOUT,
            )
            if (result is NetworkSuccess) {
                if (AppnextSDK.getInstance().sdkRepository.uniqueRequestEnabled) {
                    AppnextSDK.getInstance().sdkRepository.storeUrl(request.key, request.url)
                }
            } else if (result is NetworkError) {
                // a failed request is ignored
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CrashReporter.sendReport(
                CrashReport(
                    apiCall = "FireGetRequestUseCase_execute",
                    exception = e.message.toString(),
                ),
            )
        }
    }
}
