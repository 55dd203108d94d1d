/*
 * Exercises CustomWebView through the JavaScript bridge it registers as AndroidInterface. Each
 * test loads a real banner or suggested-apps-wider unit, takes its inner web view and the
 * WebAppInterface, and makes the page's calls by hand. The tests check which apps the page
 * receives and how their installed state comes back, and how a load result records the working
 * version, reports a failure and frees the per-placement gate. They also check that an impression
 * fires once per key, and how a click travels through the hidden web view to the store or the
 * browser. The shared callbacks record only view errors and load errors.
 */
package app.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.gender.core.SemaphoreGate
import app.webview2.WebAppInterface
import com.appnext.adunits.banner.BannerView
import com.appnext.core.AppnextError
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderDataContainer
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoader
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoaderCallbacks
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubBackend
import testsupport.Sdk
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class CustomWebViewTest {

    @After
    fun settle() = Sdk.settle()

    private lateinit var stub: StubBackend
    /**
     * Callback lines such as "viewError VIEW_RENDER_ERROR", in arrival order; the tests compare
     * the whole list.
     */
    private val events = mutableListOf<String>()
    private lateinit var activity: Activity
    private lateinit var view: CustomWebView
    private lateinit var web: WebView
    private lateinit var bridge: WebAppInterface

    private val callbacks = object : AdCallbacks {
        override fun onViewLoadedSuccessfully() {}
        override fun onAdClicked(packageName: String) {}
        override fun onAdImpressionReceived(packageName: String) {}
        override fun onViewError(error: AppnextError) { events += "viewError $error" }
        override fun onAdsLoadedError(error: AppnextError) { events += "loadError $error" }
        override fun onAdsLoadedSuccessfully() {}
    }

    @Before
    fun setUp() {
        stub = Sdk.fresh()
        Sdk.initialized()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Loads a banner the way an app does and picks up its web view and the page's bridge. */
    private fun loadBanner() {
        val banner = BannerView(activity).apply { setPlacementId("web-p1") }
        activity.setContentView(banner)
        banner.load(activity, callbacks)
        // Time passes while waiting, as on a device: a banner before it holds the shared gate for up to 150 ms.
        Sdk.await(what = "the banner's web view") { ShadowLooper.idleMainLooper(50, MILLISECONDS); banner.childCount > 0 }
        use(banner.getChildAt(0) as CustomWebView)
    }

    /**
     * The inner web view is found by R.id.webView. The bridge is the object registered on that web
     * view under the name AndroidInterface, read back through the Robolectric shadow.
     */
    private fun use(customWebView: CustomWebView) {
        view = customWebView
        web = view.findViewById<WebView>(R.id.webView)!!
        bridge = shadowOf(web).getJavascriptInterface("AndroidInterface") as WebAppInterface
    }

    /**
     * Parses the JSON the page gets from getApps and returns entry i of its apps array. Entry 0 is
     * the first app, titled Puzzle Island in this backend's answer.
     */
    private fun app(i: Int): JSONObject = JSONObject(bridge.getApps()).getJSONArray("apps").getJSONObject(i)

    @Test
    fun pageGetsItsApps() {
        stub.config["bns"] = true
        shadowOf(Sdk.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.notes" })
        loadBanner()
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("/assets/www/index.html"))
        assertEquals("Puzzle Island", app(0).getString("title"))
        // getAppsStatus answers asynchronously by evaluating a setAppsStatus script, so the test
        // waits until some script has been evaluated.
        bridge.getAppsStatus()
        Sdk.await(what = "setAppsStatus") { shadowOf(web).lastEvaluatedJavascript != null }
        // Filtered out: the installed "new" app and the "existing" app that is not installed.
        assertEquals("setAppsStatus({\"installed\":[\"com.example.notes\",\"com.example.weather\"]});", shadowOf(web).lastEvaluatedJavascript)
        // Plays the page's reply to that script, the string null. Once the reply arrives, the view
        // must be visible.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(View.VISIBLE, view.visibility)
    }

    /** Suggested-apps-wider holds a gate per placement while its page loads; the load result releases it. */
    @Test
    fun loadResultRecordsVersionOrReportsFailureAndReleasesTheGate() {
        stub.config["report_analytics"] = true
        var container: AppnextSuggestedAppsWiderDataContainer? = null
        AppnextSuggestedAppsWiderLoader.loadAds(activity, "wider-r1", null, object : AppnextSuggestedAppsWiderLoaderCallbacks {
            override fun onAdsLoadedSuccessfully(appnextSuggestedAppsWiderDataContainer: AppnextSuggestedAppsWiderDataContainer) {
                container = appnextSuggestedAppsWiderDataContainer
            }
            override fun onAdsLoadedError(error: AppnextError) { events += "loadError $error" }
        })
        Sdk.await(what = "ads") { container != null }
        val wider = AppnextSuggestedAppsWiderView(activity)
        wider.load(container!!, callbacks)
        Sdk.await(what = "web view") { wider.childCount == 1 }
        use(wider.getChildAt(0) as CustomWebView)
        // The key is the placement id with a suffix. A true result means the test itself took the
        // gate, which is why the gate is released at the end. False right after load means the
        // view still holds the gate while its page loads.
        val gateFree = { runBlocking { SemaphoreGate.tryAcquire("wider-r1_1202", 10) } }
        assertFalse(gateFree())

        // A true result saves the view's version as last_working_zip_version in the version
        // provider's prefs and frees the gate.
        bridge.onLoadResult(true)
        Sdk.await(what = "working version") { view.versionProvider.prefs.contains("last_working_zip_version") }
        assertEquals(view.version, view.versionProvider.prefs.getString("last_working_zip_version", null))
        assertTrue(gateFree())

        // A false result calls onViewError with VIEW_RENDER_ERROR. Because report_analytics is on,
        // it also sends an event whose fields include ad_webview_rendering_failure.
        bridge.onLoadResult(false)
        Sdk.await(what = "render error") { events.isNotEmpty() }
        assertEquals(listOf("viewError VIEW_RENDER_ERROR"), events)
        Sdk.await(what = "failure event") { stub.requests.any { "ad_webview_rendering_failure" in stub.fields(it).values } }
        assertTrue(gateFree())
        SemaphoreGate.release("wider-r1_1202")
    }

    /** A view that is moved to another container goes on delivering the page's results. */
    @Test
    fun reattachedViewStillDeliversLoadResults() {
        loadBanner()
        // Removing the view and adding it back runs the detach and attach path before the bridge
        // reports.
        val parent = view.parent as android.view.ViewGroup
        parent.removeView(view)
        parent.addView(view)
        bridge.onLoadResult(false)
        Sdk.await(what = "render error") { events.isNotEmpty() }
        assertEquals(listOf("viewError VIEW_RENDER_ERROR"), events)
    }

    @Test
    fun impressionIsFiredOncePerKey() {
        loadBanner()
        // pixelImp is the first app's impression URL. Passing it to the bridge's get sends one
        // request to the /imp path.
        val pixel = app(0).getString("pixelImp")
        bridge.get(pixel)
        Sdk.await(what = "impression") { stub.requestsTo("/imp").size == 1 }
        Thread.sleep(500) // the key is stored once the answer is back
        // The same key a second time must not send another request.
        bridge.get(pixel)
        Thread.sleep(500)
        assertEquals(1, stub.requestsTo("/imp").size)
    }

    @Test
    fun clickGoesToTheStore() {
        stub.config["urlApp_protection"] = true
        loadBanner()
        // Clicks are followed in this second, hidden web view, not in the page that shows the ads.
        val hidden = view.findViewById<WebView>(R.id.hidden_webView)!!
        // nextStartedActivity removes the oldest started intent it returns, so null means nothing
        // was started since the last check.
        val started = { shadowOf(activity.application).nextStartedActivity }
        fun click(app: JSONObject) {
            // onAppClicked replaces redirectTimer when it starts following a click. Waiting for a
            // different instance shows the click was taken, after which the hidden web view must
            // be loading the app's urlApp.
            val timer = view.redirectTimer
            bridge.onAppClicked(app.toString())
            Sdk.await(what = "click followed") { view.redirectTimer !== timer }
            assertEquals(app.getString("urlApp"), shadowOf(hidden).lastLoadedUrl)
        }
        // Builds a redirect request for the hidden view's client: a GET with no gesture,
        // main-frame unless told otherwise.
        fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returns the client's verdict: true means it handled the URL itself and the web view does
        // not load it.
        fun redirect(url: String) = shadowOf(hidden).webViewClient.shouldOverrideUrlLoading(hidden, request(url))
        // A host-lookup failure, the error an unresolvable page reports.
        val lookupFailed = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup failed"
        }
        fun failed(url: String, mainFrame: Boolean) = shadowOf(hidden).webViewClient.onReceivedError(hidden, request(url, mainFrame), lookupFailed)

        // The click URL never reaches the store: after config's resolve_timeout (2 s) the store page opens.
        click(app(0))
        // Time moves only as the main looper is advanced. After 1 s nothing has started; after 2 s
        // more, past the timeout, the store intent appears.
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertNull(started())
        ShadowLooper.idleMainLooper(2, SECONDS)
        assertEquals("market://details?id=com.example.puzzle", started().dataString)

        // A redirect to the store opens it, stops the timer, and is not loaded in the web view too.
        click(app(0))
        assertTrue(redirect("https://play.google.com/store/apps/details?id=com.example.puzzle"))
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle", started().dataString)
        // Running well past the timeout starts nothing more, which shows the timer was cancelled.
        ShadowLooper.idleMainLooper(3, SECONDS)
        assertNull(started())

        // With url protection on, a failed page opens the store; a failed image does not.
        click(app(0))
        // Only main-frame errors count, so a failed subresource leaves the click pending.
        failed("https://api.example/img/0.png", mainFrame = false)
        assertNull(started())
        failed("https://api.example/click?b=web-p1-0", mainFrame = true)
        assertEquals("market://details?id=com.example.puzzle", started().dataString)

        // An app whose campaign is not a "new" install follows intent:// links through UrlOpener,
        // and web links in the hidden web view itself.
        click(app(2))
        // The intent link becomes a store intent, and the client reports it as handled.
        assertTrue(redirect("intent://details?id=com.example.weather#Intent;scheme=market;end"))
        assertEquals("market://details?id=com.example.weather", started().dataString)
        // An ordinary https hop returns false and is loaded in the hidden web view instead,
        // starting nothing.
        assertFalse(redirect("https://api.example/next?b=web-p1-2"))
        assertEquals("https://api.example/next?b=web-p1-2", shadowOf(hidden).lastLoadedUrl)
        assertNull(started())

        // The page's https links open in the browser.
        bridge.openInBrowser("https://api.example/privacy")
        // Read once, because each call removes the intent it returns.
        val browser = started()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://api.example/privacy", browser.dataString)
    }
}
