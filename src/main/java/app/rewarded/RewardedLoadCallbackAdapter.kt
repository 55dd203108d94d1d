/*
 * Adapts the SDK's AdCallbacks to a nullable RewardedAdLoadCallback and passes on only load
 * success and load error. View, impression and click events are ignored, and a null callback makes
 * every method a no-op.
 */
package app.rewarded

import com.appnext.adunits.rewardedads.RewardedAdLoadCallback
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks

class RewardedLoadCallbackAdapter(private val callback: RewardedAdLoadCallback?) : AdCallbacks {
    override fun onViewError(error: AppnextError) {}
    override fun onAdImpressionReceived(packageName: String) {}
    override fun onViewLoadedSuccessfully() {}

    override fun onAdClicked(packageName: String) {
    }

    override fun onAdsLoadedSuccessfully() {
        callback?.onRewardedAdLoaded()
    }

    override fun onAdsLoadedError(error: AppnextError) {
        callback?.onRewardedAdLoadError(error)
    }
}
