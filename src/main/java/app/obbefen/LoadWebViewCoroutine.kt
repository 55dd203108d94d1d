package app.obbefen

import app.adtype.AdUnitTypeSuggestedApps
import app.gender.core.AdListener
import app.gender.core.SemaphoreGate
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderView

suspend fun AppnextSuggestedAppsWiderView.loadWebViewCoroutine(webViewParams: AdListener?) {
    // The gate key joins the view's placementId and AdUnitTypeSuggestedApps.id with an underscore.
    val key = "${viewPlacementId}_${AdUnitTypeSuggestedApps.getPlacementId()}"
    // If the gate could not be taken within 150 ms, release it; the web view is loaded either way.
    if (!SemaphoreGate.tryAcquire(key, 150L)) {
        try {
            // A failing release is ignored so loadWebView still runs.
            SemaphoreGate.release(key)
        } catch (e: Exception) {
        }
    }
    loadWebView(webViewParams)
}
