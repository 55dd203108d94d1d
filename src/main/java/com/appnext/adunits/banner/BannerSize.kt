/*
 * Lists the fixed banner formats; each pairs a width and height with a numeric id and the ad-unit
 * type it maps to.
 */
package com.appnext.adunits.banner

import androidx.annotation.Keep

import app.adtype.AdType
import app.adtype.AdUnitTypeMediumRectangle
import app.adtype.AdUnitTypeSmallBanner
import app.adtype.AdUnitTypeLargeBanner
import app.adtype.AdUnitTypeSuggestedAppsBanner

@Keep
enum class BannerSize(val width: Int, val height: Int, val id: Int, val adUnitType: AdType) {
    SMALL_BANNER(320, 50, 1002, AdUnitTypeSmallBanner),
    LARGE_BANNER(320, 100, 1012, AdUnitTypeLargeBanner),
    MEDIUM_RECTANGLE(300, 250, 1022, AdUnitTypeMediumRectangle),
    /**
     * Same 320 by 100 size as LARGE_BANNER, so only the id and ad-unit type tell the two apart.
     */
    SUGGESTED_BANNER(320, 100, 972, AdUnitTypeSuggestedAppsBanner),
}
