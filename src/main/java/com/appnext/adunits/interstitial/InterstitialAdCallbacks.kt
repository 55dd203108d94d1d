/*
 * Receives events while an interstitial is on screen: shown, closed, clicked with a package name,
 * and errors.
 */
package com.appnext.adunits.interstitial

import androidx.annotation.Keep

import com.appnext.core.AppnextError

@Keep
interface InterstitialAdCallbacks {
    fun onAdShown()
    fun onAdClosed()
    fun onAdClicked(packageName: String)
    fun onAdError(error: AppnextError)
}
