package app.adtype

/**
 * Each subclass maps to a fixed placement id, type id and label. AdUnitTypeDefault gives "None"
 * for all three.
 */
sealed class AdType {
    fun getPlacementId() = when (this) {
        is AdUnitTypeInterstitial -> "1002"
        is AdUnitTypeNative -> "1012"
        is AdUnitTypeBanner -> "1022"
        is AdUnitTypeVideo -> "1302"
        is AdUnitTypeSticky -> "972"
        is AdUnitIdentifier -> "1202"
        is AdUnitTypeCarousel -> "602"
        is AdUnitTypeRewarded -> "802"
        is AdUnitTypeFullScreenVideo -> "702"
        AdUnitTypeDefault -> "None"
    }

    /**
     * Every ad unit shares type id "302". Only AdUnitTypeDefault differs.
     */
    fun getTypeId() = when (this) {
        is AdUnitTypeInterstitial,
        is AdUnitTypeNative,
        is AdUnitTypeBanner,
        is AdUnitTypeVideo,
        is AdUnitTypeSticky,
        is AdUnitIdentifier,
        is AdUnitTypeCarousel,
        is AdUnitTypeRewarded,
        is AdUnitTypeFullScreenVideo,
        -> "302"

        AdUnitTypeDefault -> "None"
    }

    /**
     * Labels are not derived from class names. For example, AdUnitTypeCarousel prints
     * "Interstitial", so callers matching on toString see these strings.
     */
    override fun toString(): String = when (this) {
        is AdUnitTypeInterstitial -> "SmallBanner"
        is AdUnitTypeNative -> "LargeBanner"
        is AdUnitTypeBanner -> "MediumRectangle"
        is AdUnitTypeVideo -> "NativeAds"
        is AdUnitTypeSticky -> "SuggestedAppsBanner"
        is AdUnitIdentifier -> "SuggestedApps"
        is AdUnitTypeCarousel -> "Interstitial"
        is AdUnitTypeRewarded -> "RewardedAd"
        is AdUnitTypeFullScreenVideo -> "FullScreenVideo"
        is AdUnitTypeDefault -> "None"
    }
}
