/*
 * Routes the SDK's ad view events to the publisher callbacks held by a RewardedAdActivity,
 * choosing the callback interface by the activity's ad unit type. Each forwarding method uses a
 * safe cast on activity.callbacks, so a null or mismatched callback object, or any other unit
 * type, drops the event without error. Only a view error also closes the activity. Load errors,
 * shown events and clicks are passed on without changing it.
 */
package app.rewarded

import app.adtype.AdUnitTypeFullScreenVideo
import app.adtype.AdUnitTypeRewarded
import com.appnext.adunits.fullscreenads.FullScreenVideoCallbacks
import com.appnext.adunits.rewardedads.RewardedAdActivity
import com.appnext.adunits.rewardedads.RewardedAdCallbacks
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks

class AdCallbackBridge(private val activity: RewardedAdActivity) : AdCallbacks {

    override fun onViewError(error: AppnextError) {
        when (activity.adUnitType) {
            AdUnitTypeRewarded -> (activity.callbacks as? RewardedAdCallbacks)?.onAdError(error)

            AdUnitTypeFullScreenVideo -> (activity.callbacks as? FullScreenVideoCallbacks)?.onAdError(error)

            else -> {}
        }
        // This runs after the error is forwarded, so the publisher hears of the error before the
        // ad closes. The load error path below forwards the error but does not close the ad.
        activity.closeAd(false)
    }

    override fun onAdsLoadedError(error: AppnextError) {
        when (activity.adUnitType) {
            AdUnitTypeRewarded -> (activity.callbacks as? RewardedAdCallbacks)?.onAdError(error)

            AdUnitTypeFullScreenVideo -> (activity.callbacks as? FullScreenVideoCallbacks)?.onAdError(error)

            else -> {}
        }
    }

    override fun onViewLoadedSuccessfully() {
        when (activity.adUnitType) {
            AdUnitTypeRewarded -> (activity.callbacks as? RewardedAdCallbacks)?.onAdShown()
            AdUnitTypeFullScreenVideo -> (activity.callbacks as? FullScreenVideoCallbacks)?.onAdShown()
            else -> {}
        }
    }

    /**
     * Impressions reach neither callback type.
     */
    override fun onAdImpressionReceived(packageName: String) {
    }

    override fun onAdClicked(packageName: String) {
        when (activity.adUnitType) {
            AdUnitTypeRewarded -> (activity.callbacks as? RewardedAdCallbacks)?.onAdClicked(packageName)
            AdUnitTypeFullScreenVideo -> (activity.callbacks as? FullScreenVideoCallbacks)?.onAdClicked(packageName)
            else -> {}
        }
    }

    /**
     * Load success has no counterpart in either callback interface here, so it is dropped.
     */
    override fun onAdsLoadedSuccessfully() {}

}
