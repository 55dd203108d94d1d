/*
 * Extends AdListener with view-level events; the click and impression callbacks pass the ad's
 * package name as a string.
 */
package com.appnext.nexdk.callbacks

import app.gender.core.AdListener
import androidx.annotation.Keep
import com.appnext.core.AppnextError

@Keep
interface AdViewCallbacks : AdListener {
    fun onViewLoadedSuccessfully()

    fun onAdClicked(packageName: String)

    fun onAdImpressionReceived(packageName: String)

    fun onViewError(error: AppnextError)
}
