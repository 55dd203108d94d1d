/*
 * Wraps the URL, package name and campaign goal in a WebViewData and emits it, paired with true,
 * into the host's webViewDataFlow.
 */
package app.webview2

import com.appnext.nexdk.domain.model.WebViewData

class WebViewDataEmitter(private val host: WebAppInterface, private val url: String, private val packageName: String, private val campaignGoal: String) {
    suspend fun emit() {
        host.webViewDataFlow.emit(
            true to WebViewData(url = url, packageName = packageName, campaignGoal = campaignGoal)
        )
    }
}
