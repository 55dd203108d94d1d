/*
 * Receives display-time events for a full-screen video ad, including the video reaching its end.
 */
package com.appnext.adunits.fullscreenads

import androidx.annotation.Keep

import com.appnext.core.AppnextError

@Keep
interface FullScreenVideoCallbacks {
    fun onAdShown()
    fun onAdClosed()
    fun onAdClicked(packageName: String)
    fun onAdError(error: AppnextError)
    fun onVideoEnded()
}
