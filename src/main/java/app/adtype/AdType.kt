/*
 * Maps each ad unit variant to the placement id, type id and label the SDK uses, with
 * AdUnitTypeDefault answering "None" to all three. Each method is a when expression over the
 * sealed hierarchy, so a new subclass does not compile until every method gets a branch for it.
 */
package app.adtype

sealed class AdType {
    /**
     * Ids are strings: for example, a rewarded unit gives "802" and an interstitial gives "602".
     */
    fun getPlacementId() = when (this) {
        is AdUnitTypeSmallBanner -> "1002"
        is AdUnitTypeLargeBanner -> "1012"
        is AdUnitTypeMediumRectangle -> "1022"
        is AdUnitTypeNativeAds -> "1302"
        is AdUnitTypeSuggestedAppsBanner -> "972"
        is AdUnitTypeSuggestedApps -> "1202"
        is AdUnitTypeInterstitial -> "602"
        is AdUnitTypeRewarded -> "802"
        is AdUnitTypeFullScreenVideo -> "702"
        // This branch has no is, so AdUnitTypeDefault is matched by equality rather than by type.
        AdUnitTypeDefault -> "None"
    }

    /**
     * All nine ad unit types share type id "302", so only placement ids tell them apart.
     */
    fun getTypeId() = when (this) {
        is AdUnitTypeSmallBanner,
        is AdUnitTypeLargeBanner,
        is AdUnitTypeMediumRectangle,
        is AdUnitTypeNativeAds,
        is AdUnitTypeSuggestedAppsBanner,
        is AdUnitTypeSuggestedApps,
        is AdUnitTypeInterstitial,
        is AdUnitTypeRewarded,
        is AdUnitTypeFullScreenVideo,
        -> "302"

        AdUnitTypeDefault -> "None"
    }

    /**
     * Labels are not derived from class names. For example, AdUnitTypeRewarded prints
     * "RewardedAd", so callers matching on toString see these strings.
     */
    override fun toString(): String = when (this) {
        is AdUnitTypeSmallBanner -> "SmallBanner"
        is AdUnitTypeLargeBanner -> "LargeBanner"
        is AdUnitTypeMediumRectangle -> "MediumRectangle"
        is AdUnitTypeNativeAds -> "NativeAds"
        is AdUnitTypeSuggestedAppsBanner -> "SuggestedAppsBanner"
        is AdUnitTypeSuggestedApps -> "SuggestedApps"
        is AdUnitTypeInterstitial -> "Interstitial"
        is AdUnitTypeRewarded -> "RewardedAd"
        is AdUnitTypeFullScreenVideo -> "FullScreenVideo"
        is AdUnitTypeDefault -> "None"
    }
}
