package app.webview2

import com.appnext.nexdk.domain.model.WebViewData

class WebViewDataEmitter(private val host: WebAppInterface, private val url: String, private val title: String, private val source: String) {
    /**
     * The flag is always true here, paired with the page data.
     */
    suspend fun emit() {
        host.webViewDataFlow.emit(
            true to WebViewData(url = url, title = title, source = source)
        )
    }
}
