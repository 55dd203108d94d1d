/*
 * Tells the app whether a rewarded ad loaded or failed, and why.
 */
package com.appnext.adunits.rewardedads

import androidx.annotation.Keep

import com.appnext.core.AppnextError

@Keep
interface RewardedAdLoadCallback {
    fun onRewardedAdLoaded()
    fun onRewardedAdLoadError(error: AppnextError)
}
