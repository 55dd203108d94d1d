package app.banner

import app.gender.core.SemaphoreGate
import com.appnext.nexdk.callbacks.AdCallbacks

suspend fun SuggestedBannerViewBase.initCustomWebViewCoroutine(key: String, callbacks: AdCallbacks?) {
    // If the gate could not be taken within 150 ms, release it; the web view is loaded either way.
    if (!SemaphoreGate.tryAcquire(key, 150L)) {
        try {
            // A failing release is swallowed so loadWebView always runs.
            SemaphoreGate.release(key)
        } catch (e: Exception) {
        }
    }
    loadWebView(callbacks)
}
