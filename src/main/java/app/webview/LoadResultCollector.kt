/*
 * Reacts to each Boolean load result emitted for a CustomWebView. On success, it saves the current
 * version as last_working_zip_version and asks the page for getReactAppVersion, storing a matching
 * reply through the version provider. On failure, it reports an ad_webview_rendering_failure
 * analytics event and, for AdViewCallbacks, a render error. After either outcome it releases a
 * SemaphoreGate key built from two placement ids and swallows any exception from that release.
 */
package app.webview

import analytics.AnalyticsDispatcher
import app.adtype.AdUnitTypeSuggestedApps
import app.gender.core.SemaphoreGate
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdViewCallbacks
import kotlinx.coroutines.flow.FlowCollector
import sdk.debug.AppLogger

internal class LoadResultCollector(
    private val webView: CustomWebView,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        onLoadResult(value)
    }

    fun onLoadResult(isSuccess: Boolean) {
        AppLogger.logInfo("WEB_VERSION_PATH", "loadSuccess = $isSuccess")
        if (isSuccess) {
            val version = webView.version
            val prefs = webView.versionProvider.prefs
            // apply() writes the preference asynchronously, without blocking the caller.
            prefs.edit().putString("last_working_zip_version", version).apply()
            // The callback runs later with the script's result encoded as a JSON string.
            webView.webView?.evaluateJavascript("javascript: getReactAppVersion()") {
                if (it.isNotEmpty() && it.trim(*charArrayOf()).matches("".toRegex())) {
                    AppLogger.logInfo("WEB_VERSION_PATH", "getReactAppVersion = $it")
                    webView.versionProvider.setHtmlReturnVersion(it.trim(*charArrayOf()))
                }
            }
        } else {
            AnalyticsDispatcher.reportEvent(
                webView.context,
                "ad_webview_rendering_failure",
                webView.getAnalyticsTag(),
                "action",
                moduleType = "Suggested_Apps_Wider",
                auid = AdUnitTypeSuggestedApps.getPlacementId(),
            )
            if (webView.callbacks is AdViewCallbacks) {
                webView.callbacks.onViewError(AppnextError.VIEW_RENDER_ERROR)
            }
        }

        try {
            // For example, placement "p1" with unit placement "u2" gives the key "p1_u2".
            val key = webView.placementId + "_" + webView.adUnitType.getPlacementId()
            SemaphoreGate.release(key)
        } catch (ignored: Exception) {
        }
    }
}
