/*
 * A full-screen video ad bound to one placement id, which the init block applies when the object
 * is built. Targeting setters pass straight to FullScreenVideoBase; loadAds reports through
 * FullScreenVideoLoadCallback and showAd through FullScreenVideoCallbacks, each forwarding to a
 * base-class internal method.
 */
package com.appnext.adunits.fullscreenads

import android.content.Context

import androidx.annotation.Keep

import ads.FullScreenVideoBase

import com.appnext.nexdk.callbacks.OnECPMLoaded

@Keep
class FullScreenVideo(placementId: String) : FullScreenVideoBase() {
    /**
     * Calls the overridable setPlacementId during construction, so the id is set before any load
     * or show.
     */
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
     * Without JvmOverloads, Java callers must pass all three arguments.
     */
    fun loadAds(
        context: Context,
        listener: FullScreenVideoLoadCallback? = null,
        searchKeyWord: String = ""
    ) {
        super.loadAdsInternal(context, listener, searchKeyWord)
    }

    fun showAd(
        context: Context,
         fullScreenVideoCallbacks: FullScreenVideoCallbacks
    ) {
        super.showAdInternal(context, fullScreenVideoCallbacks)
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
