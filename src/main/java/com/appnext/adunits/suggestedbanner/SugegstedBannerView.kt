/*
 * Exposes the suggested banner as a view that code or a layout file can create. The @JvmOverloads
 * constructor gives Java and XML the usual one-, two- and three-argument View constructors. The
 * overrides only re-expose the base-class setters on this public type. load and getECPM wrap the
 * base's loadAds and getECPMInternal and add defaults that Java callers can use.
 */
package com.appnext.adunits.suggestedbanner

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.Keep

import app.banner.SuggestedBannerViewBase

import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.OnECPMLoaded

/**
 * Public suggested banner view. Every setter and load call forwards unchanged to SuggestedBannerViewBase,
 * which keeps the state.
 */
@Keep
class SugegstedBannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SuggestedBannerViewBase(context, attrs, defStyleAttr) {

    override fun setSmartBanner(smartBanner: Boolean) {
        super.setSmartBanner(smartBanner)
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

    @JvmOverloads
    fun load(
        context: Context,
        callbacks: AdCallbacks? = null,
        postback: String? = "",
        placementId: String = "",
        searchKeyword: String = ""
    ) {
        // postback stays nullable here, so a Java caller may pass null through to loadAds.
        super.loadAds(context, callbacks, postback, placementId, searchKeyword)
    }

    /**
     * With no keyword given, the eCPM request passes an empty searchKeyword.
     */
    @JvmOverloads
    fun getECPM(
        onECPMLoaded: OnECPMLoaded,
        searchKeyword: String = ""
    ) {
        super.getECPMInternal(onECPMLoaded, searchKeyword)
    }

    override fun setIsInRecyclerView() {
        super.setIsInRecyclerView()
    }
}
