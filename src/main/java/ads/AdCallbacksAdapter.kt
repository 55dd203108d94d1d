/*
 * Turns the SDK's ad callbacks into full-screen video load callbacks. Only load success and load
 * failure are passed on. Click, impression and view events are received and dropped.
 */
package ads

import com.appnext.adunits.fullscreenads.FullScreenVideoLoadCallback
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks

/**
 * A null loadCallback turns every event into a no-op.
 */
internal class AdCallbacksAdapter(private val loadCallback: FullScreenVideoLoadCallback?) : AdCallbacks {

    override fun onAdClicked(packageName: String) {
    }

    override fun onAdsLoadedError(error: AppnextError) {
        loadCallback?.onFullScreenVideoLoadError(error)
    }

    override fun onViewLoadedSuccessfully() {
    }

    override fun onAdImpressionReceived(packageName: String) {
    }

    override fun onAdsLoadedSuccessfully() {
        loadCallback?.onFullScreenVideoLoaded()
    }

    override fun onViewError(error: AppnextError) {
    }
}
