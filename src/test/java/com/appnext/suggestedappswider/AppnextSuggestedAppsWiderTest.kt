/*
 * Tests the suggested-apps-wider loader and view. The load helper runs the loader with a Loaded
 * object, which keeps whichever of container or error arrives, and waits for one of them. The
 * tests check that loading before initialize starts the SDK, that a failing backend becomes
 * INTERNAL_ERROR, and that a view loaded from a container builds a 300 by 250 dp web view for its
 * own placement. The last test also calls the SuggestedApps bridge from a separate thread and
 * requires that every view callback still arrives on the main thread, in call order.
 */
package com.appnext.suggestedappswider

import android.os.Looper
import android.webkit.WebView
import app.obbefen.AdViewJsBridge
import app.webview.CustomWebView
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AppnextSuggestedAppsWiderTest {

    @After
    fun settle() = Sdk.settle()

    /**
     * Records only the last result of each kind. The test asserts that the other one stayed null.
     */
    private class Loaded : AppnextSuggestedAppsWiderLoaderCallbacks {
        var container: AppnextSuggestedAppsWiderDataContainer? = null
        var error: AppnextError? = null
        override fun onAdsLoadedSuccessfully(appnextSuggestedAppsWiderDataContainer: AppnextSuggestedAppsWiderDataContainer) {
            container = appnextSuggestedAppsWiderDataContainer
        }
        override fun onAdsLoadedError(error: AppnextError) { this.error = error }
    }

    private fun load(placementId: String): Loaded = Loaded().also {
        AppnextSuggestedAppsWiderLoader.loadAds(Sdk.context, placementId, null, it)
        // The wait ends on success or error, so a failed load doesn't hang the test.
        Sdk.await(what = "load result") { it.container != null || it.error != null }
    }

    @Test
    fun loadAdsBeforeInitializeStartsSdkAndDeliversSelectedAppEcpm() {
        // Sdk.initialized is not called here: loadAds itself must start the SDK.
        val backend = Sdk.fresh()
        val result = load("wider1")
        assertTrue(AppnextSDK.getInstance().isInitialized())
        assertEquals(null, result.error)
        // No rotation index cached yet: the first offer, built by the stand-in as "<placement>-0".
        assertEquals(ECPM(1.25, "wider1-0"), result.container!!.ecpm)
        // The latest offer request carries the placement as its id field.
        assertEquals("wider1", backend.fields(backend.requestsTo("OfferSdkApi.aspx").last())["id"])
    }

    @Test
    fun failedLoadReachesOnAdsLoadedError() {
        // With failing set, the backend answers every request with a 500 before the SDK starts.
        Sdk.fresh().failing = true
        Sdk.initialized()
        val result = load("wider2")
        assertEquals(null, result.container)
        // The stand-in answers 500: a network error, reported as INTERNAL_ERROR.
        assertEquals(AppnextError.INTERNAL_ERROR, result.error)
    }

    @Test
    fun viewBuildsWebViewAndBridgeReachesCallbacks() {
        Sdk.fresh()
        Sdk.initialized()
        val container = load("wider3").container!!
        val events = Collections.synchronizedList(mutableListOf<String>())
        // Each callback notes whether it ran on the main thread, where views may be touched.
        fun event(name: String) { events += if (Looper.myLooper() == Looper.getMainLooper()) name else "$name off main" }
        val callbacks = object : AppnextSuggestedAppsWiderViewCallbacks {
            override fun onViewLoadedSuccessfully() = event("loaded")
            override fun onAdClicked(packageName: String) = event("click $packageName")
            override fun onAdImpressionReceived(packageName: String) = event("impression $packageName")
            override fun onViewError(error: AppnextError) = event("error $error")
        }
        // Inflated from an attribute set, the way a layout would build it, with the placement
        // given as an attribute.
        fun inflated(placementId: String) = AppnextSuggestedAppsWiderView(Sdk.context,
            Robolectric.buildAttributeSet().addAttribute(R.attr.placementId, placementId).build())
        // Two views on one screen, inflated before either loads: each keeps its own placement.
        val view = inflated("wider3")
        inflated("wider-other")
        view.load(container, callbacks)
        Sdk.await(what = "web view") { view.childCount == 1 }
        val custom = view.getChildAt(0) as CustomWebView
        val density = view.resources.displayMetrics.density
        // 300 by 250 dp are turned into pixels and truncated. At density 2 that gives 600 by 500.
        assertEquals((300 * density).toInt(), custom.layoutParams.width)
        assertEquals((250 * density).toInt(), custom.layoutParams.height)
        // The view keeps the placement it was inflated with, not the one given to the later view.
        assertEquals("wider3", custom.placementId)

        // The page calls the "SuggestedApps" bridge on the WebView's own thread; Robolectric runs no
        // script, so the test does.
        val bridge = shadowOf(custom.webView as WebView).getJavascriptInterface("SuggestedApps") as AdViewJsBridge
        // The calls run on a separate thread that is joined, so all four are made before the wait
        // begins.
        thread {
            bridge.onViewLoadedSuccessfully()
            bridge.onAdImpressionReceived("com.example.puzzle")
            bridge.onAdClicked("com.example.puzzle")
            // The bridge receives the error message string, and the callback receives the matching
            // error, which prints as VIEW_RENDER_ERROR.
            bridge.onViewError(AppnextError.VIEW_RENDER_ERROR.errorMessage)
        }.join()
        Sdk.await(what = "callbacks") { events.size == 4 }
        // Each entry has no "off main" suffix, so the bridge moved every callback to the main
        // thread in call order.
        assertEquals(
            listOf("loaded", "impression com.example.puzzle", "click com.example.puzzle", "error VIEW_RENDER_ERROR"),
            events
        )
    }
}
