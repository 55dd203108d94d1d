/*
 * Tests native ads. The load helper returns the delivered app list or fails the test on a load
 * error. The tests check which apps the load keeps and that an impression is sent only once per
 * app. They also check that clicking an "existing"-goal app whose package is installed opens its
 * click link with ACTION_VIEW. StubBackend records the requests, so the tests can count tracking
 * calls.
 */
package com.appnext.adunits.nativeads

import android.content.Intent
import android.content.pm.PackageInfo
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.NativeAdCallback
import com.appnext.nexdk.domain.model.AppnextNativeApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class NativeAdsTest {

    @After
    fun settle() = Sdk.settle()

    private val ads = NativeAds("np1")

    @Before
    fun setUp() {
        Sdk.fresh()
        Sdk.initialized()
    }

    /**
     * got is set from the callback and read after the wait. An error callback throws, which fails
     * the test instead of leaving got null.
     */
    private fun load(): List<AppnextNativeApp> {
        var got: List<AppnextNativeApp>? = null
        ads.loadAds(Sdk.context, object : NativeAdCallback {
            override fun onNativeAdsReceivedSuccessful(ads: List<AppnextNativeApp>) { got = ads }
            override fun onNativeAdsReceivedError(error: AppnextError) = throw AssertionError(error)
        })
        Sdk.await(what = "native ads") { got != null }
        return got!!
    }

    @Test
    fun loadGivesTheAppsToShow() {
        // "existing" apps that are not installed are left out
        val apps = load()
        // Two apps come back, in offer order.
        assertEquals(listOf("Puzzle Island", "Quick Notes"), apps.map { it.title })
        // The offers give the first app's urlImgWide as an explicit null: it stays empty.
        assertEquals("", apps.first().urlImgWide)
    }

    @Test
    fun impressionSendsOneTrackingGetOnce() {
        val app = load().first()
        ads.sendImpression(app)
        // The first impression makes exactly one GET to the impression path.
        Sdk.await(what = "impression") { StubBackend.requestsTo("/imp").size == 1 }
        val repo = AppnextSDK.getInstance().sdkRepository
        // The repository records the sent URL under this key, with the app's banner id in the
        // query.
        Sdk.await(what = "url recorded") { repo.containsUrl("np1_1302_get", "https://api.example/imp?b=${app.bannerId}") }
        // A second impression for the same app sends no new request.
        ads.sendImpression(app)
        // The sleep gives a wrongly sent second request time to arrive before the count is
        // checked.
        Thread.sleep(500)
        assertEquals(1, StubBackend.requestsTo("/imp").size)
    }

    @Test
    fun clickOnExistingAppOpensItsLinkInBrowser() {
        // Installing the weather package keeps its "existing"-goal app in the load, and single()
        // asserts there is exactly one such app.
        shadowOf(Sdk.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.weather" })
        val app = load().single { it.campaignGoal == "existing" }
        ads.sendClick(app)
        val intent = shadowOf(Sdk.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The browser intent's data is the click URL, with the app's banner id as the query.
        assertEquals("https://api.example/click?b=${app.bannerId}", intent.dataString)
    }
}
