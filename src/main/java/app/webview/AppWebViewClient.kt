package app.webview

import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdViewCallbacks
import sdk.debug.AppLogger

class AppWebViewClient(
    private val webView: CustomWebView,
) : WebViewClient() {

    /**
     * Returning true tells WebView the crash was handled, so the app process survives. The dead
     * WebView must not be reused, which is why it is destroyed first.
     */
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        AppLogger.logDebug(
            "ERROR",
            "onRenderProcessGone webview"
        )
        webView.destroyWebView()
        if (webView.callbacks is AdViewCallbacks) {
            webView.callbacks.onViewError(AppnextError.VIEW_RENDER_ERROR)
        }

        return true
    }

    /**
     * Returning true stops this WebView from loading the URL. Returning false lets it load in
     * place.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (url.startsWith("market://")) {
            try {
                val targetPackage = url.substringAfter("", "").substringBefore("&")
                // This is null when no launchable package matches, and then an ACTION_VIEW intent
                // on the market URL is used instead.
                val intent = view.context.packageManager.getLaunchIntentForPackage(targetPackage)
                    ?: Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                view.context.startActivity(intent)
            } catch (ignored: Exception) {
            }
            return true
        }
        if (url.startsWith("https://")) {
            // Asset-loader URLs must stay in the WebView so that shouldInterceptRequest can serve
            // them.
            if (url.startsWith("https://appassets.androidplatform.net")) {
                return false
            }
            CustomWebView.openUrlInBrowser(webView.context, url)
            return true
        }
        return false
    }

    /**
     * This is the String overload for older platform versions, and it applies the same rules as
     * the request overload.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (url.startsWith("market://")) {
            try {
                val targetPackage = url.substringAfter("", "").substringBefore("&")
                val intent = view.context.packageManager.getLaunchIntentForPackage(targetPackage)
                    ?: Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                view.context.startActivity(intent)
            } catch (ignored: Exception) {
            }
            return true
        }
        if (url.startsWith("https://")) {
            if (url.startsWith("https://appassets.androidplatform.net")) {
                return false
            }
            CustomWebView.openUrlInBrowser(webView.context, url)
            return true
        }
        return false
    }

    /**
     * Logs the failing URL and the error description, then falls back to the default handling.
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        AppLogger.logDebug(
            "TEST",
            "onReceivedError " + request?.url + " " + error?.description
        )
        super.onReceivedError(view, request, error)
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        AppLogger.logDebug(
            "WV_REQ",
            "request.url = " + request.url
        )
        // A null response means the asset loader does not serve this URL.
        val response = webView.assetLoader.shouldInterceptRequest(request.url)
        if (response != null) {
            AppLogger.logDebug(
                "WV_REQ",
                "response.mimeType = " + response.mimeType
            )
            val url = request.url.toString()

            val mimeType: String? = if (url.endsWith("") || url.endsWith("")) {
                "text/javascript"
            } else if (url.endsWith(".css")) {
                "text/css"
            } else {
                response.mimeType
            }
            AppLogger.logDebug(
                "WV_REQ",
                "Fixed response.mimeType = $mimeType"
            )

            // The loader's encoding is kept when present. Otherwise utf-8 is assumed.
            val encoding = response.encoding ?: "utf-8"

            // Wraps the loader's own data stream in a new response that carries the chosen MIME
            // type.
            return WebResourceResponse(mimeType, encoding, response.data)
        }

        // Requests the asset loader does not serve get the default handling, which normally means
        // the network.
        return super.shouldInterceptRequest(view, request)
    }
}
