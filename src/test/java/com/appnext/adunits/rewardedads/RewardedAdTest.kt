/*
 * Tests rewarded ads under Robolectric. A load is followed by a show that starts
 * RewardedAdActivity, whose bridges the test calls directly. The rewarded postback set before the
 * show must come back as the fields of a SetRewards request once the page reports the video ended.
 * Closing the activity then depends on the page enabling back. The second test covers showing
 * without a load and an activity started with a token no show issued. setUp keeps the StubBackend
 * returned by Sdk.fresh, so the test can read the posted fields.
 */
package com.appnext.adunits.rewardedads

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
import stubs.StubBackend
import testsupport.Sdk
import testsupport.Sdk.call

@RunWith(RobolectricTestRunner::class)
class RewardedAdTest {

    @After
    fun settle() = Sdk.settle()

    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val callbacks = object : RewardedAdCallbacks {
        override fun onAdShown() { events += "shown" }
        override fun onAdClosed() { events += "closed" }
        override fun onAdClicked(packageName: String) { events += "clicked $packageName" }
        override fun onAdError(error: AppnextError) { events += "error $error" }
        override fun onVideoEnded() { events += "video ended" }
    }
    private val ad = RewardedAd("p-rew")
    /**
     * Set in setUp to the backend that Sdk.fresh returns for this test.
     */
    private lateinit var backend: StubBackend

    @Before
    fun setUp() {
        backend = Sdk.fresh()
        Sdk.initialized()
    }


    @Test
    fun loadShowRewardAndClose() {
        ad.loadAds(Sdk.context, object : RewardedAdLoadCallback {
            override fun onRewardedAdLoaded() { events += "loaded" }
            override fun onRewardedAdLoadError(error: AppnextError) { events += "load error $error" }
        })
        // Waits for the first load callback, then requires that it was exactly "loaded".
        Sdk.await(what = "load") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        val price = Sdk.ecpm { ad.getECPM(Sdk.context, it) }
        assertTrue("ecpm $price", price is ECPM && price.ecpm > 0)
        events.clear()

        // Must be set before showAd, because the later SetRewards request carries exactly these
        // three values.
        ad.setRewardedPostback(RewardedPostback("tx-1", "user-7", "gold"))
        ad.showAd(Sdk.context, callbacks)
        val intent = shadowOf(Sdk.context as android.app.Application).nextStartedActivity
        assertEquals(RewardedAdActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(RewardedAdActivity::class.java, intent).setup().get()
        Sdk.await(what = "web view") { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); activity.adView?.webView != null }
        val web = shadowOf(activity.adView!!.webView)
        assertTrue(call(web.getJavascriptInterface("AndroidInterface"), "getApps").toString().contains("com.example.puzzle"))
        call(web.getJavascriptInterface("SuggestedApps"), "onViewLoadedSuccessfully")
        // Idling delivers "shown" to the main thread before the video-ended call.
        ShadowLooper.idleMainLooper() // the bridge hands the callbacks to the main thread
        val page = web.getJavascriptInterface("RewardedAd")
        // Video end both fires "video ended" and triggers the SetRewards post checked below.
        call(page, "onVideoEnded")
        Sdk.await(what = "SetRewards post") { backend.requestsTo("SetRewards").isNotEmpty() }
        // single() also asserts that exactly one SetRewards request was made.
        val fields = backend.fields(backend.requestsTo("SetRewards").single())
        assertEquals("tx-1", fields["transactionId"])
        assertEquals("user-7", fields["userId"])
        assertEquals("gold", fields["customParameter"])
        // The placement id is the one given to the RewardedAd constructor.
        assertEquals("p-rew", fields["placementId"])

        activity.onBackPressed()
        // Back does nothing until the page enables it.
        assertFalse(activity.isFinishing)
        call(page, "enableBack", true)
        activity.onBackPressed()
        Sdk.await(what = "finish") { activity.isFinishing }
        assertEquals(listOf("shown", "video ended", "closed"), events)
    }

    @Test
    fun showWithoutLoadAndWrongToken() {
        ad.showAd(Sdk.context, callbacks)
        assertEquals(listOf("error ${AppnextError.REWARDED_NOT_LOADED}"), events)
        // The intent carries a token that no show produced, so the activity finishes in onCreate.
        val intent = android.content.Intent(Sdk.context, RewardedAdActivity::class.java).putExtra("sdk_token", "t")
        assertTrue(Robolectric.buildActivity(RewardedAdActivity::class.java, intent).create().get().isFinishing)
    }
}
