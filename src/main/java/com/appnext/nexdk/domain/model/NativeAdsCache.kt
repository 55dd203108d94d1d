/*
 * Holds six strings for one app entry, each empty by default, so it can be built without
 * arguments.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

@Keep
data class NativeAdsCache(
    val androidPackage: String = "",
    val campaignGoal: String = "",
    val bannerId: String = "",
    val market_url: String = "",
    val pixelImp: String = "",
    val urlApp: String = ""
)
