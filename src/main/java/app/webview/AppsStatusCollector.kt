/*
 * Collects the status strings that WebAppInterface emits and injects each one into the page.
 */
package app.webview

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import sdk.debug.AppLogger

/**
 * Hands each apps status from the bridge to the page's setAppsStatus and then shows the view.
 */
internal class AppsStatusCollector(
    private val customWebView: CustomWebView,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        // Skips the empty initial value of dataFlow, so nothing reaches the page before it asks.
        if (value.isNotEmpty()) {
            AppLogger.logInfo("CUSTOM_WEBVIEW", value)
            // value is inserted as script text, so it must be a JSON literal; with no web view
            // nothing runs and the view keeps its visibility.
            customWebView.webView?.evaluateJavascript("setAppsStatus($value);") {
                AppLogger.logInfo("CUSTOM_WEBVIEW", "Apps sent to WebView: $value")
                customWebView.visibility = View.VISIBLE
            }
        }
    }
}
