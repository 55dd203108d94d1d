/*
 * Tests full-screen video ads under Robolectric. One test loads an ad, reads its price, shows it
 * and drives the started RewardedAdActivity through its JavaScript bridges until it closes. The
 * other checks that showing before any load reports an error and that an activity started with a
 * token no show issued finishes at once. The callbacks object appends one string per callback to
 * the shared events list, so each test can compare the whole callback order as a single list.
 * setUp resets and initializes the SDK before every test, and settle runs after each one.
 */
package com.appnext.adunits.fullscreenads

import android.content.pm.ActivityInfo
import com.appnext.adunits.rewardedads.RewardedAdActivity
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testsupport.Sdk
import testsupport.Sdk.call

@RunWith(RobolectricTestRunner::class)
class FullScreenVideoTest {

    @After
    fun settle() = Sdk.settle()

    /**
     * Synchronized because the load and bridge callbacks can append from threads other than the
     * test thread while the test reads the list.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val callbacks = object : FullScreenVideoCallbacks {
        override fun onAdShown() { events += "shown" }
        override fun onAdClosed() { events += "closed" }
        override fun onAdClicked(packageName: String) { events += "clicked $packageName" }
        override fun onAdError(error: AppnextError) { events += "error $error" }
        override fun onVideoEnded() { events += "video ended" }
    }
    private val ad = FullScreenVideo("p-fsv")

    @Before
    fun setUp() {
        Sdk.fresh()
        Sdk.initialized()
    }


    @Test
    fun loadShowVideoEndAndClose() {
        ad.loadAds(Sdk.context, object : FullScreenVideoLoadCallback {
            override fun onFullScreenVideoLoaded() { events += "loaded" }
            override fun onFullScreenVideoLoadError(error: AppnextError) { events += "load error $error" }
        })
        // Loading is asynchronous, so the test waits for the first callback before asserting that
        // it was exactly one "loaded".
        Sdk.await(what = "load") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        val price = Sdk.ecpm { ad.getECPM(Sdk.context, it) }
        assertTrue("ecpm $price", price is ECPM && price.ecpm > 0)
        // Cleared so the final assertion sees only the callbacks fired while the ad is shown.
        events.clear()

        ad.showAd(Sdk.context, callbacks)
        // showAd starts the activity through the application context. Robolectric only records
        // that intent, so the test builds the activity from it itself.
        val intent = shadowOf(Sdk.context as android.app.Application).nextStartedActivity
        assertEquals(RewardedAdActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(RewardedAdActivity::class.java, intent).setup().get()
        // The ad view's web view appears later. Idling the main looper 50 ms per poll lets the
        // clock reach it.
        Sdk.await(what = "web view") { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); activity.adView?.webView != null }
        val web = shadowOf(activity.adView!!.webView)
        // getApps must return the loaded offers, which include the puzzle app's package.
        assertTrue(call(web.getJavascriptInterface("AndroidInterface"), "getApps").toString().contains("com.example.puzzle"))
        call(web.getJavascriptInterface("SuggestedApps"), "onViewLoadedSuccessfully")
        // onViewLoadedSuccessfully is what fires "shown". Idling delivers it before the next
        // bridge calls.
        ShadowLooper.idleMainLooper() // the bridge hands the callbacks to the main thread
        val page = web.getJavascriptInterface("FullScreenVideo")
        call(page, "setOrientation", "landscape")
        // The "landscape" string becomes SENSOR_LANDSCAPE, and the change is applied
        // asynchronously, hence the wait.
        Sdk.await(what = "orientation") { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        call(page, "onVideoEnded")
        call(page, "closeWindow")
        Sdk.await(what = "finish") { activity.isFinishing }
        // There is no "clicked" entry because the page never reported a click.
        assertEquals(listOf("shown", "video ended", "closed"), events)
    }

    @Test
    fun showWithoutLoadAndWrongToken() {
        ad.showAd(Sdk.context, callbacks)
        assertEquals(listOf("error ${AppnextError.FULLSCREEN_NOT_LOADED}"), events)
        // No show issued this token, so onCreate finishes the activity without showing anything.
        val intent = android.content.Intent(Sdk.context, RewardedAdActivity::class.java).putExtra("sdk_token", "wrong")
        val activity = Robolectric.buildActivity(RewardedAdActivity::class.java, intent).create().get()
        assertTrue(activity.isFinishing)
    }
}
