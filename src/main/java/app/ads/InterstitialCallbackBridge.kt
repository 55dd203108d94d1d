/*
 * Maps events from the ad inside InterstitialAdActivity onto the activity's adCallbacks. A loaded
 * view becomes onAdShown, clicks pass through, and view or load errors become onAdError, while
 * impression and ads-loaded events are ignored.
 */
package app.ads

import com.appnext.adunits.interstitial.InterstitialAdActivity
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks

class InterstitialCallbackBridge(
    val activity: InterstitialAdActivity,
) : AdCallbacks {

    override fun onViewLoadedSuccessfully() {
        activity.adCallbacks?.onAdShown()
    }

    override fun onAdClicked(packageName: String) {
        activity.adCallbacks?.onAdClicked(packageName)
    }

    override fun onAdImpressionReceived(packageName: String) {
    }

    override fun onViewError(error: AppnextError) {
        activity.adCallbacks?.onAdError(error)
        // Only a view error also closes the ad.
        activity.closeAd(false)
    }

    override fun onAdsLoadedSuccessfully() {
    }

    override fun onAdsLoadedError(error: AppnextError) {
        activity.adCallbacks?.onAdError(error)
    }
}
