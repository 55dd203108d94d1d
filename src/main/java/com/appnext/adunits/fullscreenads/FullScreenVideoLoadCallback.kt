/*
 * Reports whether a full-screen video ad loaded or failed, with its error.
 */
package com.appnext.adunits.fullscreenads

import androidx.annotation.Keep

import com.appnext.core.AppnextError

@Keep
interface FullScreenVideoLoadCallback {
    fun onFullScreenVideoLoaded()
    fun onFullScreenVideoLoadError(error: AppnextError)
}
