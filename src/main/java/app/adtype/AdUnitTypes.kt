package app.adtype

object AdUnitTypeInterstitial : AdType()
object AdUnitTypeNative : AdType()
object AdUnitTypeBanner : AdType()
object AdUnitTypeVideo : AdType()
object AdUnitTypeSticky : AdType()
object AdUnitIdentifier : AdType()
object AdUnitTypeCarousel : AdType()
object AdUnitTypeRewarded : AdType()
object AdUnitTypeFullScreenVideo : AdType()
object AdUnitTypeDefault : AdType()
