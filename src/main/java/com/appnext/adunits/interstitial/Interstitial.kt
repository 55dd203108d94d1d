/*
 * An interstitial ad tied to one placement id, which the init block applies when the object is
 * built. Targeting setters pass straight to InterstitialAdManager; loadAds reports through
 * InterstitialLoadCallback, and showAd hands InterstitialAdCallbacks to showAdInternal for the
 * events raised while the ad is on screen.
 */
package com.appnext.adunits.interstitial

import android.content.Context

import androidx.annotation.Keep

import app.ads.InterstitialAdManager

import com.appnext.nexdk.callbacks.OnECPMLoaded

@Keep
class Interstitial(placementId: String) : InterstitialAdManager() {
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
     * Without JvmOverloads, Java callers must supply the listener and keyword too.
     */
    fun loadAds(
        context: Context,
        listener: InterstitialLoadCallback? = null,
        searchKeyWord: String = ""
    ) {
        super.loadAdsInternal(context, listener, searchKeyWord)
    }

    fun showAd(
        context: Context,
        interstitialAdCallbacks: InterstitialAdCallbacks
    ) {
        super.showAdInternal(context, interstitialAdCallbacks)
    }

    /**
     * JvmOverloads adds a Java overload without searchKeyword, which then defaults to an empty
     * string.
     */
    @JvmOverloads
    fun getECPM(
        context: Context, onECPMLoaded: OnECPMLoaded,
        searchKeyword: String = "",
    ) {
        super.getECPMInternal(context, onECPMLoaded, searchKeyword)
    }
}
