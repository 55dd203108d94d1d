/*
 * Gives the ad page native access to the hosting CustomWebView. Reads such as getApps answer
 * straight from the view on the calling thread. Every other call launches on a private IO scope,
 * either to emit into one of the three flows or to run a tracking request or a failure report.
 * setWebView has to run before the page calls in, since until then every view lookup yields null.
 */
package app.webview2

import android.content.Context
import android.webkit.JavascriptInterface
import analytics.EventCounter
import app.api.ApiHolder
import app.usecase.FireGetRequestAction
import app.usecase.GetRequestParams
import app.webview.CustomWebView
import com.appnext.nexdk.domain.model.WebViewData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import sdk.debug.AppLogger

/**
 * The page's bridge, registered as "AndroidInterface". Page script calls these methods on a
 * WebView bridge thread; results that need the main thread go out through the flows, which
 * CustomWebView collects.
 */
class WebAppInterface(private val context: Context, private val baseApi: ApiHolder) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, so later page calls still
     * run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var webView: CustomWebView? = null

    /**
     * The apps status JSON for the page's setAppsStatus; empty until the page asks for it.
     */
    val dataFlow = MutableStateFlow("")

    /**
     * The page's load result, true when it rendered the apps.
     */
    val loadResultFlow = MutableSharedFlow<Boolean>()

    /**
     * A tapped app: true with its click URL, package and campaign goal, for the redirect.
     */
    val webViewDataFlow = MutableSharedFlow<Pair<Boolean, WebViewData>>()

    fun setWebView(webView: CustomWebView) {
        this.webView = webView
    }

    /**
     * The cached apps JSON of the view's ad unit and placement, "" when none.
     */
    @JavascriptInterface
    fun getApps(): String = webView?.getOriginalJson() ?: ""

    /**
     * Sends the packages filtered out for the view ("installed", a JSON array) to setAppsStatus.
     */
    @JavascriptInterface
    fun getAppsStatus() {
        // Both null and "" become "[]", so the page always gets an array, for example
        // {"installed":[]}.
        val installed = webView?.getInstalledPackages().orEmpty().ifEmpty { "[]" }
        scope.launch {
            // dataFlow is a StateFlow, so emitting the same text twice in a row reaches the
            // collector only once.
            dataFlow.emit("{\"installed\":$installed}")
        }
    }

    @JavascriptInterface
    fun onLoadResult(success: Boolean) {
        // Launched because emitting suspends and a bridge method cannot suspend.
        scope.launch {
            BooleanEmitter(this@WebAppInterface, success).emit()
        }
    }

    /**
     * Fires a tracking GET, such as an impression pixel, once per view placement.
     */
    @JavascriptInterface
    fun get(url: String) {
        scope.launch {
            try {
                // The key joins placementId, the type's placement id and "_get"; with no web view,
                // both parts are the text "null".
                val key = webView?.placementId + "_" + webView?.adUnitType?.getPlacementId() + "_get"
                FireGetRequestAction(GetRequestParams(url, baseApi, context, key)).execute()
            } catch (e: Throwable) {
                // Catching Throwable keeps any failure of the request inside this launch.
                WebAppErrorReporter(e).report()
            }
        }
    }

    /**
     * A tap on an app: the app's JSON gives the click URL the view follows to the store.
     */
    @JavascriptInterface
    fun onAppClicked(appJson: String) {
        scope.launch {
            try {
                // Malformed JSON throws here and is only logged; absent keys read as "" through
                // optString.
                val app = JSONObject(appJson)
                WebViewDataEmitter(
                    this@WebAppInterface,
                    app.optString("urlApp"),
                    app.optString("androidPackage"),
                    app.optString("campaignGoal").trim()
                ).emit()
            } catch (e: Exception) {
                AppLogger.logError("WebAppInterface", "onAppClicked: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun openInBrowser(url: String) {
        try {
            // Runs on the bridge thread, and only the failure report goes through the scope.
            UrlOpener.openInBrowser(context, url)
        } catch (e: Exception) {
            scope.launch {
                OpenInBrowserErrorReporter(e).report()
            }
        }
    }

    /**
     * The next analytics event counter, 0 when it cannot be read.
     */
    @JavascriptInterface
    fun getEventCounter(): Int = try {
        EventCounter.incrementEventCounter(context)
    } catch (e: Exception) {
        // The report is launched so that the page gets 0 without waiting for it.
        scope.launch {
            CounterErrorReporter(e).report()
        }
        0
    }
}
