/*
 * Builds and starts the web view that shows a rewarded or full-screen video ad inside a
 * RewardedAdActivity. setup first tries a named gate for the ad unit type. It then tears down any
 * existing view and creates a CustomWebView wired to the given callbacks, with the activity as the
 * listener that matches its type. Finally it installs the view in the container and fires its URL.
 */
package app.rewarded

import android.view.ViewGroup
import app.adtype.AdUnitTypeFullScreenVideo
import app.adtype.AdUnitTypeRewarded
import app.gender.core.SemaphoreGate
import app.webview.CustomWebView
import com.appnext.adunits.rewardedads.RewardedAdActivity
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks
import kotlinx.coroutines.CancellationException
import sdk.debug.AppLogger

object RewardedAdSetupCoroutine {

    /**
     * Replaces the activity's web view with a new one and starts it loading. A failure inside the
     * try reaches callbacks as VIEW_RENDER_ERROR; a cancellation is passed on.
     */
    suspend fun setup(activity: RewardedAdActivity, callbacks: AdCallbacks) {
        // A rewarded unit maps to "rewarded" and a full-screen unit to "fullScreenVideo". Every
        // other type shares "default".
        val key = when (activity.adUnitType) {
            AdUnitTypeRewarded -> "rewarded"
            AdUnitTypeFullScreenVideo -> "fullScreenVideo"
            else -> "default"
        }

        // This waits up to 150 ms. The result only decides whether release is attempted, and setup
        // continues either way.
        val acquired = SemaphoreGate.tryAcquire(key, timeoutMs = 150)
        // Gate not obtained within the timeout: release it
        if (!acquired) {
            // Any exception from release is swallowed, so it cannot stop the view setup.
            try {
                SemaphoreGate.release(key)
            } catch (_: Exception) {
            }
        }

        try {
            // If the container is null, the old view is destroyed without being removed.
            activity.adView?.let { oldWebView ->
                activity.container?.removeView(oldWebView)
                oldWebView.destroyWebView()
            }


            // Exactly one listener is set for the rewarded and full-screen types. Any other type
            // leaves both null.
            val newWebView = CustomWebView(activity,
                callBacks = callbacks,
                adActivityHost = null,
                rewardedActivityListener = if (activity.adUnitType == AdUnitTypeRewarded) activity else null,
                fullScreenActivityListener = if (activity.adUnitType == AdUnitTypeFullScreenVideo) activity else null
            ).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                adUnitType = activity.adUnitType
                // A non-numeric placement ID makes toInt throw, and the catch below reports that
                // as VIEW_RENDER_ERROR.
                adUnitId = activity.adUnitType.getPlacementId().toInt()
                placementId = activity.placementId
                setCornerRadiusSides(0, 0, 0, 0)
            }

            activity.adView = newWebView
            AppLogger.logDebug("TEST", "addView(customWebView)")
            activity.container?.addView(newWebView)

            activity.adView?.fireUrl()

        } catch (e: Throwable) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as a render
            // error.
            if (e is CancellationException) throw e
            callbacks.onViewError(AppnextError.VIEW_RENDER_ERROR)
        }
    }


}
