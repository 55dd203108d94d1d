package com.appnext.adunits.banner

import androidx.annotation.Keep

import app.adtype.AdType
import app.adtype.AdUnitTypeBanner
import app.adtype.AdUnitTypeInterstitial
import app.adtype.AdUnitTypeNative
import app.adtype.AdUnitTypeSticky

@Keep
enum class BannerSize(val width: Int, val height: Int, val id: Int, val adUnitType: AdType) {
    SMALL_BANNER(320, 50, 1002, AdUnitTypeInterstitial),
    LARGE_BANNER(320, 100, 1012, AdUnitTypeNative),
    MEDIUM_RECTANGLE(300, 250, 1022, AdUnitTypeBanner),
    SUGGESTED_BANNER(320, 100, 972, AdUnitTypeSticky),
}
