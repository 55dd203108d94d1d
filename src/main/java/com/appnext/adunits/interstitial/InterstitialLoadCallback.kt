/*
 * Reports the result of loading an interstitial: success or an error.
 */
package com.appnext.adunits.interstitial

import androidx.annotation.Keep

import com.appnext.core.AppnextError

@Keep
interface InterstitialLoadCallback {
    fun onInterstitialLoaded()
    fun onInterstitialLoadError(error: AppnextError)
}
