package app.ads

import android.view.ViewGroup
import app.adtype.AdUnitTypeInterstitial
import app.webview.CustomWebView
import app.gender.core.SemaphoreGate
import com.appnext.adunits.interstitial.InterstitialAdActivity
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks
import kotlinx.coroutines.CancellationException
import sdk.debug.AppLogger

internal class WebViewSetupCoroutine(
    private val activity: InterstitialAdActivity,
    private val callbacks: AdCallbacks?,
) {
    /**
     * Replaces any existing web view. The old one is removed from the container and destroyed
     * before a new full-size one is built, so two never share the container.
     */
    suspend fun run() {
        // Release the gate when it could not be acquired in time
        if (!SemaphoreGate.tryAcquire(activity.adType, 150)) {
            try { SemaphoreGate.release(activity.adType) } catch (_: Exception) {}
        }

        // Any failure while building or adding the view reaches callbacks as VIEW_RENDER_ERROR,
        // so run throws to its caller only when cancelled.
        try {
            activity.webView?.let {
                activity.container?.removeView(it)
                it.destroyWebView()
            }
            val layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            activity.webView = CustomWebView(
                context = activity,
                callBacks = callbacks,
                adActivityHost = activity
            ).apply {
                this.layoutParams = layoutParams
                this.adUnitType = AdUnitTypeInterstitial
                // This is the interstitial placement id parsed as an Int. A non-numeric value
                // throws here, and the catch below reports it.
                this.adUnitId = AdUnitTypeInterstitial.getPlacementId().toInt()
                this.placementId = activity.placementId
                setCornerRadiusSides(0, 0, 0, 0)
            }
            AppLogger.logDebug("TEST", "addView(customWebView)")
            activity.container?.addView(activity.webView)
            // The URL is loaded only after the view has been handed to the container.
            activity.webView?.fireUrl()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            callbacks?.onViewError(AppnextError.VIEW_RENDER_ERROR)
        }
    }
}
