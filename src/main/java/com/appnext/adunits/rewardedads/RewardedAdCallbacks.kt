/*
 * Events a shown rewarded ad reports to the app: shown, closed, clicked with a package, an error,
 * and the earned reward.
 */
package com.appnext.adunits.rewardedads

import androidx.annotation.Keep

import com.appnext.core.AppnextError

@Keep
interface RewardedAdCallbacks {
    fun onAdShown()
    fun onAdClosed()
    fun onAdClicked(packageName: String)
    fun onAdError(error: AppnextError)

    /**
     * The page reported that the video ended: the user has earned the reward.
     */
    fun onVideoEnded()
}
