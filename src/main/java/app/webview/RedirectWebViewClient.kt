package app.webview

import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.appnext.nexdk.AppnextSDK
import sdk.debug.AppLogger

class RedirectWebViewClient(private val owner: CustomWebView) : WebViewClient() {

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        AppLogger.logDebug(
            "ERROR",
            "onRenderProcessGone redirect"
        )
        owner.destroyWebView()

        // Returning true marks the crash as handled, so the app process is not killed.
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        AppLogger.logError(
            "WebViewError",
            error?.description.toString()
        )
        // A null request is treated as a main-frame failure, because only an explicit false
        // returns early.
        try {
            // Only a failed page sends the user to the store; a failed image or script does not.
            if (request?.isForMainFrame == false) return
            // The shared config is read only after this check, so an SDK that is not initialized
            // never reaches getSharedConfig.
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError(
                    "Appnext",
                    "SDK not Initilized generateRedirectWebViewClient"
                )
                return
            }
            val appConfig = AppnextSDK.getInstance().sdkRepository.getSharedConfig()
            if (!appConfig.configUrlAppProtection) {
                return
            }
            val storeUrl = "market://details?id=" + owner.packageName
            try {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // is not an Activity.
                owner.context
                    .startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(storeUrl)
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
            } catch (e: Exception) {
                // A failed launch, such as when no app can handle market links, is only logged.
                try {
                    e.printStackTrace()
                    AppLogger.logError(
                        "WebAppInterface",
                        "Error: " + e.message
                    )
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
            }
        } catch (e2: Throwable) {
            e2.printStackTrace()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        try {
            // A null request makes href the text "null", which then falls through to
            // shouldOverrideUrl.
            val url = request?.url
            val href = url.toString()
            try {
                // This is a substring match, so any URL containing about:blank also loads in
                // place.
                if (href.contains("about:blank")) {
                    return false
                }
                // For any campaign goal other than "new", the decision is left entirely to
                // CustomWebView.shouldOverrideUrl.
                if (owner.campaignGoal != "new") {
                    return CustomWebView.shouldOverrideUrl(owner, href, view, owner.context)
                }
                if (href.startsWith("https://play.google.com/store/apps/") || href.startsWith("market://")) {
                    // Cancels the pending redirect timer before leaving for the store. The safe
                    // call skips this when no timer is set.
                    owner.redirectTimer?.cancel()
                    try {
                        owner.context
                            .startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(href)
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                    } catch (e: Exception) {
                        try {
                            e.printStackTrace()
                            AppLogger.logError(
                                "WebAppInterface",
                                "Error: " + e.message
                            )
                        } catch (e2: Throwable) {
                            AppLogger.logError(
                                "CustomWebView",
                                e2.localizedMessage
                            )
                        }
                    }
                    // This returns true even if the launch failed, so the WebView never loads the
                    // store link itself.
                    return true
                }
                return CustomWebView.shouldOverrideUrl(owner, href, view, owner.context)
            } catch (e: Throwable) {
                AppLogger.logError(
                    "CustomWebView",
                    e.localizedMessage
                )
                // Any error here returns false, which lets the WebView load the URL itself.
                return false
            }
        } catch (e: Throwable) {
            AppLogger.logError(
                "CustomWebView",
                e.localizedMessage
            )
            return false
        }
    }
}
