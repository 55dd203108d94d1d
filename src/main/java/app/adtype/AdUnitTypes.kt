/*
 * Singleton ad unit kinds with no members of their own. Their IDs and text all come from AdType.
 */
package app.adtype

object AdUnitTypeSmallBanner : AdType()
object AdUnitTypeLargeBanner : AdType()
object AdUnitTypeMediumRectangle : AdType()
object AdUnitTypeNativeAds : AdType()
object AdUnitTypeSuggestedAppsBanner : AdType()
object AdUnitTypeSuggestedApps : AdType()
object AdUnitTypeInterstitial : AdType()
object AdUnitTypeRewarded : AdType()
object AdUnitTypeFullScreenVideo : AdType()
object AdUnitTypeDefault : AdType()
