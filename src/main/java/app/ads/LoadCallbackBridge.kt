/*
 * Adapts AdCallbacks to an optional InterstitialLoadCallback by passing on only load success and
 * load errors. View, click and impression events are dropped, and nothing happens when callback is
 * null.
 */
package app.ads

import com.appnext.adunits.interstitial.InterstitialLoadCallback
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks

class LoadCallbackBridge(
    val callback: InterstitialLoadCallback?,
) : AdCallbacks {

    override fun onViewLoadedSuccessfully() {}

    override fun onAdClicked(packageName: String) {}

    override fun onAdImpressionReceived(packageName: String) {}

    override fun onViewError(error: AppnextError) {}

    override fun onAdsLoadedSuccessfully() {
        callback?.onInterstitialLoaded()
    }

    override fun onAdsLoadedError(error: AppnextError) {
        callback?.onInterstitialLoadError(error)
    }
}
