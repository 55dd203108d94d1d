/*
 * Checks the analytics path against StubBackend. With report_analytics on in the loaded config, an
 * event goes straight to the analytics endpoint with its fields renamed for the form. A failed
 * send is kept in the event store and resent by a later DbFlusher run, which then deletes it. With
 * the flag off, no store is created and nothing is sent. Each test first loads an interstitial so
 * that the config is saved before any event is reported.
 */
package analytics

import com.appnext.adunits.interstitial.Interstitial
import com.appnext.adunits.interstitial.InterstitialLoadCallback
import com.appnext.core.AppnextError
import analytics.dispatch.DbFlusher
import cache.CacheHolder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubBackend
import testsupport.Sdk

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @After
    fun settle() = Sdk.settle()

    private lateinit var stub: StubBackend

    @Before
    fun setUp() {
        stub = Sdk.fresh()
    }

    /** Loads ads once so the SDK saves the stand-in's config, with report_analytics as given. */
    private fun loadConfig(report: Boolean) {
        stub.config["report_analytics"] = report
        Sdk.initialized()
        var done = false // waiting for the callback lets the load finish and free the loader's lock
        Interstitial("p1").loadAds(Sdk.context, object : InterstitialLoadCallback {
            override fun onInterstitialLoaded() { done = true }
            override fun onInterstitialLoadError(error: AppnextError) { done = true }
        })
        Sdk.await(what = "ads loaded") { done }
    }

    /**
     * Requests StubBackend received for the analytics endpoint; the tests count them and read
     * their form fields.
     */
    private fun analytics() = stub.requestsTo("adminservice.asmx/analytics")

    @Test
    fun eventReachesBackendWithItsFields() {
        loadConfig(true)
        AnalyticsDispatcher.reportEvent(Sdk.context, "ev1", answer = "yes", action = "act", failureReason = "fr",
            moduleType = "mod", auid = "au", layoutId = "lay")
        Sdk.await(what = "analytics sent") { analytics().isNotEmpty() }
        val f = stub.fields(analytics().single())
        // Some arguments are renamed in the form: failureReason goes as failure_reason and
        // moduleType as tidModule. The first event of a fresh SDK carries event_counter 1, and pid
        // is the host app's package name.
        assertEquals(Sdk.context.packageName, f["pid"])
        assertEquals("ev1", f["events"])
        assertEquals("yes", f["answer"])
        assertEquals("act", f["action"])
        assertEquals("fr", f["failure_reason"])
        assertEquals("mod", f["tidModule"])
        assertEquals("au", f["auid"])
        assertEquals("lay", f["layoutId"])
        assertEquals("1", f["event_counter"])
        assertEquals("3.0.0.17", f["vid"])
        assertTrue(f["time"]!!.isNotEmpty())
    }

    @Test
    fun failedSendIsStoredAndALaterFlushSendsAndDeletesIt() {
        loadConfig(true)
        stub.failing = true
        AnalyticsDispatcher.reportEvent(Sdk.context, "ev2")
        // The direct send fails, the event is stored, and the flush that follows fails on it too.
        Sdk.await(what = "send and flush tried") { analytics().size == 2 }
        val store = CacheHolder.eventStore!!
        assertEquals(listOf("ev2"), store.fetchBatch().map { it.eventId })

        stub.failing = false
        // The flush is run by hand against a working backend. It posts the stored event a third
        // time and then removes it from the store.
        runBlocking { DbFlusher(store, Sdk.context, CompletableDeferred()).run() }
        assertEquals("ev2", stub.fields(analytics().last())["events"])
        assertEquals(3, analytics().size)
        assertTrue(store.fetchBatch().isEmpty())
    }

    @Test
    fun nothingIsSentWhenReportAnalyticsIsOff() {
        loadConfig(false)
        AnalyticsDispatcher.reportEvent(Sdk.context, "ev3")
        Thread.sleep(500) // room for a send that should not happen
        // Switching report_analytics off means the event store is never created, not merely left
        // empty.
        assertEquals(null, CacheHolder.eventStore)
        assertTrue(analytics().isEmpty())
    }
}
