/*
 * Delivers native ad results as either a list of AppnextNativeApp items on success or an
 * AppnextError on failure.
 */
package com.appnext.nexdk.callbacks

import androidx.annotation.Keep
import com.appnext.core.AppnextError
import com.appnext.nexdk.domain.model.AppnextNativeApp

@Keep
interface NativeAdCallback {
    fun onNativeAdsReceivedSuccessful(ads: List<AppnextNativeApp>)
    fun onNativeAdsReceivedError(error: AppnextError)
}
