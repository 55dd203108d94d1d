/*
 * Drives BannerView end to end against StubBackend in Robolectric. Each test loads through the
 * public API and waits for the listener's answer and the inserted web view. It then checks the
 * offer request's query, the preferences the SDK saved, and the web view's size and page. Other
 * tests cover the dl gender parameters and their refresh period, how getECPM chooses its app, the
 * recycler-view mode, and the error each failing precondition reports. The callbacks turn every
 * answer into a line in events, so the assertions compare strings.
 */
package com.appnext.adunits.banner

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import app.gender.cache.DlAppsFetcher
import app.prefs.PrefsCache
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.R
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.OnECPMLoaded
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import stubs.StubBackend
import testsupport.Sdk
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerViewTest {

    @After
    fun settle() = Sdk.settle()

    private lateinit var stub: StubBackend
    private lateinit var activity: Activity
    /**
     * Answers in arrival order, such as "loaded", "error NO_ADS" or "ecpm 1.25 e1-0". Helpers
     * clear the list before each call so that its first line is that call's answer.
     */
    private val events = mutableListOf<String>()

    private val callbacks = object : AdCallbacks {
        override fun onViewLoadedSuccessfully() {}
        override fun onAdClicked(packageName: String) {}
        override fun onAdImpressionReceived(packageName: String) {}
        override fun onViewError(error: AppnextError) {}
        override fun onAdsLoadedError(error: AppnextError) { events += "error $error" }
        override fun onAdsLoadedSuccessfully() { events += "loaded" }
    }

    private val ecpmListener = object : OnECPMLoaded {
        override fun ecpm(ecpm: ECPM) { events += "ecpm ${ecpm.ecpm} ${ecpm.banner}" }
        override fun error(error: AppnextError) { events += "ecpmError $error" }
    }

    @Before
    fun setUp() {
        stub = Sdk.fresh()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun install(vararg packages: String) = packages.forEach {
        shadowOf(Sdk.context.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    /**
     * With attach false the view stays out of the activity, as in the call made before the SDK
     * starts.
     */
    private fun banner(placement: String, attach: Boolean = true) = BannerView(activity).apply {
        setPlacementId(placement)
        if (attach) activity.setContentView(this)
    }

    /** Loads and waits for the listener's answer (and the web view when it succeeded). */
    private fun load(banner: BannerView): String {
        // Clearing first makes events[0] this load's answer. Only a success inserts a web view, so
        // only then is the web view awaited.
        events.clear()
        banner.load(activity, callbacks)
        Sdk.await(what = "load answer") { events.isNotEmpty() }
        if (events[0] == "loaded") awaitWebView(banner)
        return events[0]
    }

    /** A second banner waits up to 150 ms (main-looper time) for the shared web view gate: let that time pass. */
    private fun awaitWebView(banner: BannerView) =
        Sdk.await(what = "web view") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); banner.childCount > 0 }

    /** Starts the SDK and waits for its first-run cache clear, which would race a load's saves. */
    private fun settledSdk() = Sdk.initialized().also {
        val versions = Sdk.context.getSharedPreferences("zip_version_prefs", Context.MODE_PRIVATE)
        Sdk.await(what = "first-run clear") { versions.getString("key_sdk_version", "") != "" }
    }

    /**
     * The SDK's preference cache, reached by casting its repository's data source. The cast throws
     * if the data source is any other type.
     */
    private val prefs get() = AppnextSDK.getInstance().sdkRepository.dataSource as PrefsCache

    @Test
    fun loadFetchesFiltersCachesAndShowsThePage() {
        stub.config["bns"] = true
        install("com.example.notes")
        settledSdk()
        val banner = banner("p1").apply { setSize(BannerSize.MEDIUM_RECTANGLE) }
        // The postback contains a space, to show how it is stored.
        banner.load(activity, callbacks, postback = "a b")
        awaitWebView(banner)
        assertEquals(listOf("loaded"), events)

        // Only one offer request is expected; StubBackend.fields splits its query into a map.
        val query = StubBackend.fields(stub.requestsTo("OfferSdkApi.aspx").single())
        assertEquals("p1", query["id"])
        assertEquals("1022", query["auid"])
        assertEquals("3.0.0.17", query["vid"])
        assertEquals("120", query["wv"])
        assertEquals(Sdk.context.packageName, query["packageId"])
        Sdk.await(what = "bns") { stub.requestsTo("AdminService.asmx/bns").isNotEmpty() }
        // The bns call, turned on by the config, runs in the background, so the test waits for it.
        // It carries a comma-joined bids list.
        assertEquals("p1-1,p1-2", StubBackend.fields(stub.requestsTo("AdminService.asmx/bns").single())["bids"])

        val type = BannerSize.MEDIUM_RECTANGLE.adUnitType
        // Saved keys join a prefix, the ad unit type and the placement id, as in filtered_apps_new
        // + type + "p1".
        assertEquals("[\"com.example.notes\",\"com.example.weather\"]", prefs.sdkPrefs.getString("filtered_apps_new${type}p1", ""))
        // The postback is stored form-encoded, so "a b" becomes "a+b".
        assertEquals("a+b", prefs.getPostback(type, "p1"))
        assertTrue(prefs.getParams(type, "p1").isNotEmpty())
        assertTrue(prefs.getApps(type, "p1").contains("com.example.puzzle"))
        assertNotEquals(0L, prefs.cachePrefs.getLong("lastAppsCall-${type}p1", 0L))

        val web = banner.getChildAt(0)
        val density = Sdk.context.resources.displayMetrics.density
        // MEDIUM_RECTANGLE is 300 by 250 dp, turned into pixels with the screen density. At
        // density 2.0, for example, that is 600 by 500 px.
        assertEquals((300 * density).toInt(), web.layoutParams.width)
        assertEquals((250 * density).toInt(), web.layoutParams.height)
        val page = shadowOf(web.findViewById<WebView>(R.id.webView))
        Sdk.await(what = "page") { page.lastLoadedUrl != null }
        // The page is served through the WebView asset loader's host and ends in index.html.
        assertTrue(page.lastLoadedUrl.startsWith("https://appassets.androidplatform.net/"))
        assertTrue(page.lastLoadedUrl.endsWith("/index.html"))

        // Same placement again: served from the cache; a smart banner spans the width.
        val smart = banner("p1").apply { setSize(BannerSize.MEDIUM_RECTANGLE); setSmartBanner(true) }
        assertEquals("loaded", load(smart))
        // There is still one offer request, because the second load of p1 was answered from the
        // saved cache.
        assertEquals(1, stub.requestsTo("OfferSdkApi.aspx").size)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, smart.getChildAt(0).layoutParams.width)
    }

    @Test
    fun genderParamsAreSentWhenDlEnabled() {
        stub.config["dlEnable"] = true
        stub.config["score_refresh_time_min"] = 0 // the default period, 14 days
        install("com.example.puzzle", "com.example.notes")
        // The first answer turns dl on; the second load fetches the dl list and sends its result.
        listOf("g1", "g2").forEach { load(banner(it)) }
        // Across two loads the dl list was fetched once. The last offer query, from g2, carries
        // the gender scores, the count and mcn.
        assertEquals(1, stub.requestsTo("/dl").size)
        val query = StubBackend.fields(stub.requestsTo("OfferSdkApi.aspx").last())
        assertEquals(0.9, query["gms"]!!.toDouble(), 1e-9)
        assertEquals(1.1, query["gfs"]!!.toDouble(), 1e-9)
        assertEquals("2", query["g_cnt"])
        assertTrue(query["mcn"].orEmpty().isNotEmpty())
        // Only the categories with the most installed apps are sent.
        assertEquals(URLEncoder.encode("a,3,c,2", "UTF-8"), DlAppsFetcher.encodeTopEntries(hashMapOf("a" to 3, "b" to 1, "c" to 2), 2))

        // Once the default period has passed, the dl list is fetched again.
        Sdk.context.getSharedPreferences("gen_shared_prefs", Context.MODE_PRIVATE).edit()
            .putLong("lastGenRequestTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)).commit()
        // lastGenRequestTime was moved back 15 days, one more than the 14-day default, so this
        // load makes the second dl fetch.
        load(banner("g3"))
        assertEquals(2, stub.requestsTo("/dl").size)
    }

    @Test
    fun getEcpmReportsTheSelectedApp() {
        val repository = settledSdk().sdkRepository
        val banner = banner("e1")
        load(banner)
        // Clears events, asks for the eCPM and returns the single answer line.
        val selected = {
            events.clear()
            banner.getECPM(ecpmListener)
            Sdk.await(what = "ecpm") { events.isNotEmpty() }
            events.single()
        }
        assertEquals("ecpm 1.25 e1-0", selected())
        // The rotation index the page keeps in the web cache picks the app; a network fetch clears it.
        repository.setWebCache("e1_1002", "1")
        assertEquals("ecpm 0.8 e1-1", selected())
        // Changing the categories forces a new network fetch. That fetch clears the stored index,
        // so the first app is chosen again, and it is the second offer request.
        banner.setSpecificCategories("Games")
        assertEquals("ecpm 1.25 e1-0", selected())
        assertEquals(2, stub.requestsTo("OfferSdkApi.aspx").size)

        events.clear()
        // An empty placement fails at once: the error is already in events when getECPM returns,
        // so there is no wait.
        banner("").getECPM(ecpmListener)
        assertEquals("ecpmError ${AppnextError.MISSING_PLACEMENT_ID}", events.first())
    }

    @Test
    fun recyclerViewModeKeepsTheViewUntilDestroyed() {
        val banner = banner("r1").apply { setIsInRecyclerView() }
        // In recycler-view mode, detaching keeps the web view: the same child is still present
        // after the banner is removed and added back. Only destroy removes it.
        load(banner)
        val web = banner.getChildAt(0)
        val parent = banner.parent as ViewGroup
        parent.removeView(banner)
        parent.addView(banner)
        assertSame(web, banner.getChildAt(0))
        banner.destroy()
        assertEquals(0, banner.childCount)
    }

    @Test
    fun errorPathsReachTheListener() {
        // Before init: getECPM does not start the SDK.
        banner("x1", attach = false).getECPM(ecpmListener)
        Sdk.await(what = "not init") { events.isNotEmpty() }
        assertEquals("ecpmError ${AppnextError.SDK_NOT_INIT}", events.single())

        // The active network's capabilities are swapped for empty ones that lack internet
        // capability. The load then fails with CONNECTION_ERROR but still starts the SDK.
        val cm = Sdk.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.getNetworkCapabilities(cm.activeNetwork)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals("error ${AppnextError.CONNECTION_ERROR}", load(banner("x1")))
        assertTrue("load starts the SDK", AppnextSDK.getInstance().isInitialized())
        // Restores the original capabilities so that later loads can reach the backend.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)

        // While backend requests fail, a load answers INTERNAL_ERROR.
        stub.failing = true
        assertEquals("error ${AppnextError.INTERNAL_ERROR}", load(banner("x1")))
        stub.failing = false

        // Once both apps are installed, the load for x1 answers NO_ADS, and getECPM for the same
        // placement answers NO_ADS as well.
        install("com.example.puzzle", "com.example.notes")
        assertEquals("error ${AppnextError.NO_ADS}", load(banner("x1")))
        events.clear()
        banner("x1").getECPM(ecpmListener)
        Sdk.await(what = "ecpm answer") { events.isNotEmpty() }
        assertEquals("ecpmError ${AppnextError.NO_ADS}", events.single())
        // Offer requests so far, used to show that the next load makes none.
        val fetches = stub.requestsTo("OfferSdkApi.aspx").size

        // The device WebView now reports the version name 80.0.1. A load for the new placement x2
        // then answers NO_ADS without sending any offer request.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "80.0.1" })
        assertEquals("error ${AppnextError.NO_ADS}", load(banner("x2")))
        assertEquals(fetches, stub.requestsTo("OfferSdkApi.aspx").size)
    }
}
