/*
 * Configuration response in which each property is tied to the key named in its JsonField
 * annotation, and Kotlin names can differ from those keys, as with resolve_timeout and
 * webViewTimeout. Every property has a default, so the class can be built with no arguments, as
 * AppsConfigHolder does.
 */
package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

import androidx.annotation.Keep
import app.json.annotation.JsonField

@Keep
data class SuggestAppsConfigResponse(
    @JsonField("vid")
    val vid: String = "",
    @JsonField("urlApp_protection")
    val urlAppProtection: Boolean = true,
    @JsonField("ads_caching_time_minutes")
    val adsCachingTimeMinutes: Int = 90,
    @JsonField("report_analytics")
    val shouldReportAnalytics: Boolean = false,
    @JsonField("resolve_timeout")
    val webViewTimeout: Int = 8,
    @JsonField("update_info")
    val updateInfo: UpdateInfo = UpdateInfo(),
    @JsonField("dlEnable")
    val dlEnable: Boolean = false,
    @JsonField("score_refresh_time_min")
    val scoreRefreshTimeMin: Int = 20160,
    @JsonField("n_clusters")
    val nCluster: Int = 3,
    @JsonField("dlurl")
    val dlUrl: String = "",
    @JsonField("bns")
    val bnsEnabled: Boolean = false,
    @JsonField("unique_request")
    val uniqueRequestEnabled: Boolean = false,
)
