/*
 * Loads through the shared loader with a listener that, on success, reads the placement's native
 * apps from the SDK repository and filters them before handing them to the host. Impressions and
 * clicks that the host reports go back to the repository by banner id and placement.
 */
package com.appnext.adunits.nativeads

import android.content.Context

import androidx.annotation.Keep

import app.ads2.AdsGlobals
import app.adtype.AdUnitTypeNativeAds
import app.usecase.FilterNativeApps

import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.callbacks.NativeAdCallback
import com.appnext.nexdk.domain.model.AppnextNativeApp

/**
 * Native ads for one placement: the apps go to the host, which draws them and reports their
 * impressions and clicks here.
 */
@Keep
class NativeAds(private val placementId: String) {

    /** Loads the placement's native apps; the ones fit to show go to onNativeAdsReceivedSuccessful. */
    fun loadAds(context: Context, callback: NativeAdCallback) {
        // The view callbacks stay empty; only load success and load error reach callback.
        val listener = object : AdCallbacks {
            override fun onViewLoadedSuccessfully() {}
            override fun onAdClicked(packageName: String) {}
            override fun onAdImpressionReceived(packageName: String) {}
            override fun onViewError(error: AppnextError) {}
            override fun onAdsLoadedError(error: AppnextError) = callback.onNativeAdsReceivedError(error)
            override fun onAdsLoadedSuccessfully() {
                val apps = AppnextSDK.getInstance().sdkRepository.getNativeApps(placementId)
                // filterApps returns a pair whose first part is the kept list, cast unchecked to
                // the native app type.
                @Suppress("UNCHECKED_CAST")
                callback.onNativeAdsReceivedSuccessful(
                    FilterNativeApps(apps, context).filterApps().first as List<AppnextNativeApp>,
                )
            }
        }
        // The application context is passed, and the other request fields are given as empty
        // strings and null.
        AdsGlobals.loader.loadByAdUnit(
            context.applicationContext, placementId, "", listener, AdUnitTypeNativeAds, null, "", "", "", "",
        )
    }

    fun sendImpression(app: AppnextNativeApp) =
        AppnextSDK.getInstance().sdkRepository.sendImpression(app.bannerId, placementId)

    fun sendClick(app: AppnextNativeApp) =
        AppnextSDK.getInstance().sdkRepository.sendClick(app.bannerId, placementId)
}
