/*
 * Tests the SDK singleton's startup and housekeeping. It covers clearing caches after a version
 * change, recording the user agent, and repeat initialize calls. It also covers installing,
 * rejecting or skipping a web bundle that a config stored in an earlier session offers, turning
 * off the advertising id with consent, debug mode in a debuggable app, and holding crash reports
 * back until initialize. startAgainAfterAdLoad simulates two sessions: it initializes, loads an ad
 * so the config is stored, then resets and initializes again. The stub field holds the backend
 * returned by Sdk.fresh, so tests can change its answers before a start and read the requests
 * afterwards.
 */
package com.appnext.nexdk

import ads.repository.CrashReporter
import android.app.Activity
import android.content.pm.ApplicationInfo
import app.update.SdkVersionManager
import app.webview.CustomWebView
import com.appnext.core.AppnextError
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderDataContainer
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoader
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoaderCallbacks
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.debug.DebugInspector
import stubs.StubBackend
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AppnextSDKTest {

    @After
    fun settle() = Sdk.settle()

    private lateinit var stub: StubBackend
    /**
     * Getters, so each test reads the context and files of its own fresh setup.
     */
    private val context get() = Sdk.context
    private val zipPrefs get() = context.getSharedPreferences("zip_version_prefs", 0)
    /**
     * The directory where the 1.1.28 bundle is unpacked.
     */
    private val bundleDir get() = File(context.filesDir, "www/1.1.28")

    @Before
    fun setUp() {
        stub = Sdk.fresh()
    }

    /** First start after an SDK upgrade: old caches cleared, user agent stored; a repeat call returns at once. */
    @Test
    fun initializeClearsOldCachesAndStoresUserAgent() {
        zipPrefs.edit().putString("key_sdk_version", "3.0.0.16").commit()
        val sdkPrefs = context.getSharedPreferences("SdkPrefs", 0)
        sdkPrefs.edit().putString("appsOldUnit", "[]").commit()
        val sdk = AppnextSDK.getInstance()
        assertFalse(sdk.isInitialized())
        sdk.initialize(context)
        val repository = sdk.sdkRepository
        // The user agent is stored asynchronously, so the later checks wait for it.
        Sdk.await(what = "user agent") { sdk.userAgent.isNotEmpty() }
        assertEquals("3.0.0.17", zipPrefs.getString("key_sdk_version", ""))
        // Stored app caches from the older version are removed.
        assertFalse(sdkPrefs.contains("appsOldUnit"))
        sdk.initialize(context)
        // The repeat initialize returns at once and keeps the same repository instance.
        assertSame(repository, sdk.sdkRepository)
    }

    /** A config stored in an earlier session offers 1.1.28: the next start fetches, checks, unpacks and records it. */
    @Test
    fun initializeInstallsNewerWebBundle() {
        startAgainAfterAdLoad()
        // The version is recorded only after the bundle has been fetched, checked and unpacked.
        Sdk.await(what = "version recorded") { SdkVersionManager(context).getLastDownloadedVersion() == "1.1.28" }
        assertTrue(File(bundleDir, "index.html").exists())
        val view = CustomWebView(context)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        // Once the 1.1.28 bundle is recorded, the page loads from the downloaded bundle's
        // index.html rather than from an older one.
        view.fireUrl()
        Sdk.await(what = "page load") { shadowOf(view.webView).lastLoadedUrl != null }
        assertEquals("https://appassets.androidplatform.net/downloaded/www/1.1.28/index.html",
            shadowOf(view.webView).lastLoadedUrl)
    }

    @Test
    fun md5MismatchUnpacksNothingAndIsReported() {
        // The stub now advertises a checksum that the downloaded zip does not match, as the
        // awaited crash report confirms.
        stub.zipMd5 = "0".repeat(32)
        startAgainAfterAdLoad()
        Sdk.await(what = "crash report") { crashReports().any { "MD5 checksum mismatch" in it } }
        assertFalse(bundleDir.exists())
        // The failed bundle leaves the recorded version at 1.1.27.
        assertEquals("1.1.27", SdkVersionManager(context).getLastDownloadedVersion())
    }

    @Test
    fun versionNotNewerDownloadsNothing() {
        // With the offered version equal to the one already recorded, the start must not download
        // anything.
        stub.zipVersion = "1.1.27"
        val sdk = startAgainAfterAdLoad()
        Sdk.await(what = "user agent") { sdk.userAgent.isNotEmpty() }
        // Gives a wrong download time to happen before the checks.
        Thread.sleep(500)
        assertTrue(stub.requestsTo("bundle.zip").isEmpty())
        assertFalse(File(context.filesDir, "www/1.1.27").exists())
    }

    @Test
    fun consentFalseReadsNoAdvertisingId() {
        val sdk = Sdk.initialized()
        sdk.setConsent(false)
        assertFalse(sdk.hasConsent())
        // Without consent, getGAID returns this constant instead of reading an id, and gaid stays
        // null.
        assertEquals("00000000-0000-0000-0000-000000000000", sdk.getGAID(context))
        assertNull(sdk.gaid)
    }

    @Test
    fun debugModeInDebuggableAppTurnsInspectorOn() {
        // Robolectric lets the test mark the app as debuggable, which this test needs before debug
        // mode turns the inspector on.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        AppnextSDK.getInstance().setDebugMode(context, true)
        try {
            assertTrue(DebugInspector.debugEnabled)
            assertTrue(ShadowLog.getLogsForTag("AppnextSDK-Inspector").any { "Debug Mode Enabled" in it.msg })
        } finally {
            // Turned off in finally, because debugEnabled is static and would otherwise leak into
            // other tests.
            AppnextSDK.getInstance().setDebugMode(context, false)
        }
    }

    @Test
    fun crashReportIsSentOnlyAfterInitialize() {
        // A lambda, so each send gets a new report object.
        val report = { CrashReport(apiCall = "host_call", exception = "boom") }
        runBlocking { CrashReporter.sendReport(report()) }
        // Before initialize, the report is not sent.
        assertTrue(stub.requestsTo("AdminService.asmx/ex").isEmpty())
        Sdk.initialized()
        runBlocking { CrashReporter.sendReport(report()) }
        // The report is sent as a single data field holding the device id, API call, exception and
        // SDK version.
        assertEquals(listOf("{did: 00000000-0000-0000-0000-000000000000,api_Call: host_call,ex: boom,ver: 3.0.0.17}"),
            crashReports().filter { "host_call" in it })
    }

    /**
     * Collects the data field of every crash report request received so far.
     */
    private fun crashReports() = stub.requestsTo("AdminService.asmx/ex").map { stub.fields(it)["data"].orEmpty() }

    /** Session one starts the SDK and loads an ad, which stores the config; then the app starts the SDK again. */
    private fun startAgainAfterAdLoad(): AppnextSDK {
        // Waits for the user agent, so the first session is fully started before the ad load.
        val first = Sdk.initialized()
        Sdk.await(what = "first start") { first.userAgent.isNotEmpty() }
        var done = false
        // Either outcome ends the wait. Only the stored config matters here.
        AppnextSuggestedAppsWiderLoader.loadAds(context, "p1", null, object : AppnextSuggestedAppsWiderLoaderCallbacks {
            override fun onAdsLoadedSuccessfully(container: AppnextSuggestedAppsWiderDataContainer) { done = true }
            override fun onAdsLoadedError(error: AppnextError) { done = true }
        })
        Sdk.await(what = "ad load") { done }
        // The loaded config points the update info at the stub's bundle.zip.
        assertEquals("https://sdk-backend.example/bundle.zip", first.sdkRepository.getUpdateInfo().zipUrl)
        Sdk.fresh()
        // The second start reads the stored update info and decides whether to fetch the bundle.
        return Sdk.initialized()
    }
}
