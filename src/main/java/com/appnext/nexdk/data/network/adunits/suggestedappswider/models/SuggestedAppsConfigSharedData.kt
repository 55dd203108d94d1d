/*
 * Mutable holder of configuration flags and limits; every field has a default, so an instance can
 * be built empty and then filled in field by field.
 */
package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
data class SuggestedAppsConfigSharedData(
    var configWebViewTimeout: Long = 0,
    var configUrlAppProtection: Boolean = false,
    var configReportAnalytics: Boolean = false,
    var dlEnable: Boolean = false,
    var scoreRefreshTimeMin: Int = 20160,
    var nCluster: Int? = 3,
    var dlUrl: String = "",
    var bsnEnabled: Boolean = false,
    var uniqueRequestEnabled: Boolean = false
)
