/*
 * Helpers that reset the SDK's process-wide state between tests and drive asynchronous work to
 * completion on Robolectric's main looper. Tests call fresh first: it clears the singleton and the
 * cached event store, installs a WebView package and an internet-capable network, and starts the
 * backend. initialized can only come after it. await is the single wait loop, and ecpm and settle
 * build on it by polling state that callbacks or the loader change while the looper runs.
 */
package testsupport

import android.content.Context
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import com.appnext.core.AppnextError
import com.appnext.core.ECPM
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.OnECPMLoaded
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import stubs.StubBackend

/** Shared set-up for the tests: a fresh SDK singleton, the stand-in backend, a WebView package. */
object Sdk {

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Forgets the singleton, so each test starts uninitialized; starts or resets the stand-in. */
    fun fresh(webViewVersion: String? = "120.0.0.0"): StubBackend {
        // Reflection writes null into the static field named instance, which drops the singleton
        // held there.
        AppnextSDK::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        cache.CacheHolder.eventStore = null // its database belongs to an earlier test's application
        // A null version installs no WebView package at all; otherwise a package with that version
        // name is set.
        ShadowWebView.setCurrentWebViewPackage(webViewVersion?.let {
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = it }
        })
        // Robolectric's active network lacks NET_CAPABILITY_INTERNET, so the SDK would see no internet.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
                org.robolectric.Shadows.shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
        // start resets the recorded requests and overrides on every call, so each test sees only
        // its own traffic.
        return StubBackend.start()
    }

    /**
     * Initializes with the application context rather than an activity.
     */
    fun initialized(): AppnextSDK = AppnextSDK.getInstance().also { it.initialize(context) }

    /**
     * Waits until no ad load has held the loader's lock for 300 ms. Call it when a test ends: a load
     * still waiting for the main looper then would be dropped with it and keep the lock for good.
     */
    fun settle() {
        var idleSince = System.currentTimeMillis()
        await(what = "loader idle") {
            // Any poll that finds the mutex locked restarts the 300 ms window. For example, if it
            // is locked at 0 ms and free from 50 ms on, the wait ends at the first poll after 350
            // ms.
            if (app.ads2.AdsGlobals.mutex.isLocked) idleSince = System.currentTimeMillis()
            System.currentTimeMillis() - idleSince > 300
        }
    }

    /** Calls a bridge method by name, as the page's script would. */
    fun call(target: Any, method: String, vararg args: Any): Any? =
        target.javaClass.methods.first { it.name == method }.invoke(target, *args)

    /** Runs a getECPM request and waits for what it hands its listener: the ECPM or the AppnextError. */
    fun ecpm(request: (OnECPMLoaded) -> Unit): Any {
        // Whichever callback runs sets result. The wait ends once either has run, so the !! below
        // cannot throw, since await returns only after result is non-null.
        var result: Any? = null
        request(object : OnECPMLoaded {
            override fun ecpm(ecpm: ECPM) { result = ecpm }
            override fun error(error: AppnextError) { result = error }
        })
        await(what = "eCPM") { result != null }
        return result!!
    }

    /** Runs the main looper and waits until the condition holds, or fails after the timeout. */
    fun await(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The deadline is checked only after a false poll, so a condition that has become true
            // is never failed. With the 20 ms sleep, a 10 000 ms timeout allows at most about 500
            // rounds.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Runs every task due now on the main looper, letting callbacks posted there fire on
            // this thread before the next poll.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
