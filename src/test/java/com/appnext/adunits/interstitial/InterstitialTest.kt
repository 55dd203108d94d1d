/*
 * Tests interstitial ads under Robolectric. The load helper loads an ad and clears the events, so
 * each test sees only show-time callbacks. The tests then start InterstitialAdActivity from the
 * intent that showAd recorded and reach its JavaScript bridges through bridge(). They check
 * callback order, orientation changes, the gated back button, closing through the page, single use
 * of the activity token, and the errors showAd reports. The callbacks object turns each callback
 * into one string in the synchronized events list.
 */
package com.appnext.adunits.interstitial

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class InterstitialTest {

    @After
    fun settle() = Sdk.settle()

    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val callbacks = object : InterstitialAdCallbacks {
        override fun onAdShown() { events += "shown" }
        override fun onAdClosed() { events += "closed" }
        override fun onAdClicked(packageName: String) { events += "clicked $packageName" }
        override fun onAdError(error: AppnextError) { events += "error $error" }
    }
    private val ad = Interstitial("p-int")

    @Before
    fun setUp() {
        Sdk.fresh()
        Sdk.initialized()
    }

    /**
     * Shared by the tests that need a loaded ad. It asserts that the load succeeded and leaves
     * events empty for the show.
     */
    private fun load() {
        ad.loadAds(Sdk.context, object : InterstitialLoadCallback {
            override fun onInterstitialLoaded() { events += "loaded" }
            override fun onInterstitialLoadError(error: AppnextError) { events += "load error $error" }
        })
        // Both "loaded" and "load error ..." start with "load", so the wait ends on either
        // outcome, and the assertion then tells them apart.
        Sdk.await(what = "load") { events.any { it.startsWith("load") } }
        assertEquals(listOf("loaded"), events)
        events.clear()
    }

    private fun bridge(activity: InterstitialAdActivity, name: String): Any {
        // the web view waits up to 150 ms for its gate, held by the previous show: let the clock run
        Sdk.await(what = "web view") { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); activity.webView?.webView != null }
        // Returns the bridge object registered under that name. Later calls return at once,
        // because the web view already exists.
        return shadowOf(activity.webView!!.webView).getJavascriptInterface(name)
    }


    @Test
    fun loadShowBridgeAndBack() {
        load()
        val price = Sdk.ecpm { ad.getECPM(Sdk.context, it) }
        assertTrue("ecpm $price", price is ECPM && price.ecpm > 0)

        ad.showAd(Sdk.context, callbacks)
        val intent: Intent = shadowOf(Sdk.context as android.app.Application).nextStartedActivity
        assertEquals(InterstitialAdActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup().get()
        // The intent carries a valid token, so unlike the token-less case the activity stays open.
        assertFalse(activity.isFinishing)
        assertTrue(call(bridge(activity, "AndroidInterface"), "getApps").toString().contains("com.example.puzzle"))
        call(bridge(activity, "SuggestedApps"), "onViewLoadedSuccessfully")
        // A click reported by the page reaches onAdClicked with the package name the page passed
        // in.
        call(bridge(activity, "SuggestedApps"), "onAdClicked", "com.example.puzzle")
        ShadowLooper.idleMainLooper() // the bridge hands the callbacks to the main thread
        // "shown" comes first because onViewLoadedSuccessfully was called before the click. Both
        // are delivered only after the main looper idles.
        assertEquals(listOf("shown", "clicked com.example.puzzle"), events)

        val page = bridge(activity, "Interstitial")
        call(page, "setOrientation", "landscape")
        Sdk.await(what = "orientation") { activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }
        activity.onBackPressed()
        // Back is ignored until the page allows it, so the activity stays open.
        assertFalse(activity.isFinishing)
        // Once enableBack(true) is set, the next back press finishes the activity and fires
        // "closed".
        call(page, "enableBack", true)
        activity.onBackPressed()
        Sdk.await(what = "finish") { activity.isFinishing }
        assertEquals("closed", events.last())

        // the token was used: a second start with the same intent finishes at once
        val again = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).create().get()
        assertTrue(again.isFinishing)
    }

    @Test
    fun closeWindowClosesTheAd() {
        load()
        ad.showAd(Sdk.context, callbacks)
        val intent = shadowOf(Sdk.context as android.app.Application).nextStartedActivity
        val activity = Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup().get()
        // closeWindow alone closes the ad, even though the view never reported itself loaded, so
        // "closed" is the only event.
        call(bridge(activity, "Interstitial"), "closeWindow")
        Sdk.await(what = "finish") { activity.isFinishing }
        assertEquals(listOf("closed"), events)
    }

    @Test
    fun activityWithoutTokenFinishes() {
        // An intent with no extras has no token, so onCreate finishes at once.
        val activity = Robolectric.buildActivity(InterstitialAdActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showErrors() {
        ad.showAd(Sdk.context, callbacks)
        // Showing before any load reports INTERSTITIAL_NOT_LOADED through the show callbacks and
        // starts no activity.
        assertEquals(listOf("error ${AppnextError.INTERSTITIAL_NOT_LOADED}"), events)
        events.clear()
        load()
        // every "new" app installed: nothing left to show
        listOf("com.example.puzzle", "com.example.notes").forEach {
            // Robolectric's package manager now lists both offered apps as installed.
            shadowOf(Sdk.context.packageManager).installPackage(PackageInfo().apply { packageName = it })
        }
        ad.showAd(Sdk.context, callbacks)
        // Only the show path sees the newly installed apps, so the ad loaded above still has
        // nothing left to show and reports NO_ADS.
        assertEquals(listOf("error ${AppnextError.NO_ADS}"), events)
    }
}
