/*
 * Tests the suggested banner view in a plain Robolectric activity. setUp builds the activity and a
 * FrameLayout row as its content. The loaded helper adds a banner to that row, loads it and
 * returns the CustomWebView once it becomes the banner's only child. The tests check the web
 * view's size and placement, the price, and release. They also check that in recycler-view mode
 * detaching the banner keeps it, while destroying the activity releases it.
 */
package com.appnext.adunits.suggestedbanner

import android.app.Activity
import android.widget.FrameLayout
import app.webview.CustomWebView
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import com.appnext.nexdk.callbacks.AdCallbacks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class SugegstedBannerViewTest {

    @After
    fun settle() = Sdk.settle()

    /**
     * A plain list, because the banner's callbacks are read only after the wait has seen their
     * effect.
     */
    private val events = mutableListOf<String>()
    private val callbacks = object : AdCallbacks {
        override fun onAdsLoadedSuccessfully() { events += "loaded" }
        override fun onAdsLoadedError(error: AppnextError) { events += "error $error" }
        // Only the load result callbacks are recorded. The view callbacks are not checked here.
        override fun onViewLoadedSuccessfully() {}
        override fun onAdClicked(packageName: String) {}
        override fun onAdImpressionReceived(packageName: String) {}
        override fun onViewError(error: AppnextError) {}
    }

    private lateinit var activity: ActivityController<Activity>
    private lateinit var row: FrameLayout

    @Before
    fun setUp() {
        Sdk.fresh()
        Sdk.initialized()
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The row is the activity's content view, so adding a banner to it attaches the banner to
        // a window.
        row = FrameLayout(activity.get()).also { activity.get().setContentView(it) }
    }

    /** Puts the banner in the activity's layout (its web view is posted there) and loads it. */
    private fun loaded(banner: SugegstedBannerView): CustomWebView {
        // The banner must be in the layout before load, since its web view is posted there.
        row.addView(banner)
        banner.load(activity.get(), callbacks)
        // The web view becomes the banner's single child when it is ready.
        Sdk.await(what = "banner web view") { banner.childCount == 1 }
        return banner.getChildAt(0) as CustomWebView
    }

    @Test
    fun loadShowsWebViewAndGetEcpmAndReleaseWork() {
        val banner = SugegstedBannerView(activity.get()).apply { setPlacementId("sb1") }
        val web = loaded(banner)
        assertEquals(listOf("loaded"), events)
        val density = banner.resources.displayMetrics.density
        // 320 by 100 dp are turned into pixels and truncated by toInt. At density 1.5 that gives
        // 480 by 150.
        assertEquals((320 * density).toInt(), web.layoutParams.width)
        assertEquals((100 * density).toInt(), web.layoutParams.height)
        assertEquals("sb1", web.placementId)

        // The offer for placement sb1 has an eCPM of 1.25 and id "sb1-0".
        assertEquals(ECPM(1.25, "sb1-0"), Sdk.ecpm { banner.getECPM(it) })

        banner.release()
        // release removes the web view from the banner.
        assertEquals(0, banner.childCount)
    }

    @Test
    fun inRecyclerViewModeSurvivesDetachAndIsReleasedWithItsWindow() {
        val banner = SugegstedBannerView(activity.get()).apply { setPlacementId("sb2"); setIsInRecyclerView() }
        loaded(banner)

        // A recycled row detaches the banner from the window without ending it.
        row.removeView(banner)
        // Re-adding the banner detaches and re-attaches it, and its web view survives.
        row.addView(banner)
        assertEquals(1, banner.childCount)

        // When the window itself goes away, BannerAttachListener releases the banner.
        activity.pause().stop().destroy()
        Sdk.await(what = "release") { banner.childCount == 0 }
    }
}
