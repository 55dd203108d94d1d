/*
 * Every setter, as well as the load, show and eCPM calls, forwards unchanged to RewardedAdBase,
 * which does the work. @Keep stops code shrinking from removing this public class.
 */
package com.appnext.adunits.rewardedads

import android.content.Context

import androidx.annotation.Keep

import app.rewarded.RewardedAdBase

import com.appnext.nexdk.callbacks.OnECPMLoaded

/**
 * The placement id is applied in init, so it is set before any other setter or load runs.
 */
@Keep
class RewardedAd(placementId: String) : RewardedAdBase() {
    init {
        setPlacementId(placementId)
    }

    override fun setPlacementId(placementId: String) {
        super.setPlacementId(placementId)
    }

    override fun setPostBack(postback: String) {
        super.setPostBack(postback)
    }

    override fun setCategories(category: String) {
        super.setCategories(category)
    }

    override fun setSpecificCategories(lockCat: String) {
        super.setSpecificCategories(lockCat)
    }

    override fun setSearchByPackage(packageName: String) {
        super.setSearchByPackage(packageName)
    }

    /**
     * Sent to the rewards server when the video of the next show ends.
     */
    override fun setRewardedPostback(rewardedPostback: RewardedPostback) {
        super.setRewardedPostback(rewardedPostback)
    }

    /**
     * The listener may be null; load results are then not reported back to the caller.
     */
    fun loadAds(
        context: Context,
        listener: RewardedAdLoadCallback? = null,
        searchKeyWord: String = ""
    ) {
        // searchKeyWord defaults to "", so Kotlin callers may leave out both it and the listener.
        super.loadAdsInternal(context, listener, searchKeyWord)
    }

    fun showAd(
        context: Context,
        rewardedAdCallbacks: RewardedAdCallbacks
    ) {
        // The callbacks are required here, unlike the optional load listener.
        super.showAdInternal(context, rewardedAdCallbacks)
    }

    @JvmOverloads
    fun getECPM(
        context: Context,
        onECPMLoaded: OnECPMLoaded,
        searchKeyword: String = "",
    ) {
        super.getECPMInternal(context, onECPMLoaded, searchKeyword)
    }
}
