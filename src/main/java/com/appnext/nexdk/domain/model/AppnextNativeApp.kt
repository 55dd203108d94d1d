/*
 * Holds one native ad's app, campaign, advertiser and creative details as an immutable value, with
 * every field defaulting to empty so no field is null.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming the class or its members, and since every
 * parameter has a default, Kotlin also emits a no-argument constructor.
 */
@Keep
data class AppnextNativeApp(
    val androidPackage: String = "",
    val campaignGoal: String = "",
    val bannerId: String = "",
    val ecpm: String = "",
    val market_url: String = "",
    val campaignId: String = "",
    val categories: String = "",
    val revenueType: String = "",
    val title: String = "",
    val desc: String = "",
    val urlImg: String = "",
    val urlImgWide: String = "",
    val buttonText: String = "",
    val urlVideoPortrait: String = "",
    val urlVideoLandscape: String = "",
    val storeRating: String = "",
    val storeDownloads: String = "",
    val developer_info: String = "",
    val advertiser_name: String = "",
    val advertiser_entity: String = "",
    val advertiser_website: String = "",
    val inn: String = "",
    val token: String = "",
    val storeTotalReviews: String = "",
    val creatives: List<CreativeItem> = emptyList()
)
