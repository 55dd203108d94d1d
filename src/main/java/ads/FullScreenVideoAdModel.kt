/*
 * Describes one full-screen video ad request: the placement, the ad unit type and the targeting
 * strings, plus a fixed SDK version. The type and unit IDs are taken from the ad unit type. Its
 * signature, validity check and signature match all go through RequestKeys, so two models with
 * equal fields give the same key.
 */
package ads

import app.adtype.AdType
import app.adtype.AdUnitTypeFullScreenVideo
import app.gender.core.AdModel
import app.gender.core.RequestKeys

/**
 * Only placementId is required. The other fields default to the full-screen video type and empty
 * strings.
 */
internal class FullScreenVideoAdModel(
    override val placementId: String,
    override val adUnitType: AdType = AdUnitTypeFullScreenVideo,
    override val categories: String? = "",
    override val specificCategories: String? = "",
    override val sp: String = "",
    override val sk: String = ""

    ) : AdModel {

    /**
     * Sent as vid in the offers query and shared with the other ad models.
     */
    override val sdkVersion = "3.0.0.17"
    /**
     * Both IDs come from the ad unit type, not from constructor arguments.
     */
    override val tid = adUnitType.getTypeId()
    override val auid = adUnitType.getPlacementId()

    /**
     * Null categories print as the word null.
     */
    override fun toString(): String {
        return "FullScreenVideoAdModel(VID='$sdkVersion', TID='$tid', AUID='$auid', " +
                "placementID='$placementId', categories=$categories, specificCategories=$specificCategories, " +
                "sp=$sp, sk=$sk, adUnitType=$adUnitType)"
    }

    override val signature: String get() = RequestKeys.md5Key(this)
    override fun isValid(): Boolean = RequestKeys.hasAnyField(this)
    /**
     * Gives the same result as comparing signature with the previous signature.
     */
    override fun matchesSignature(previousSignature: String): Boolean {
        return RequestKeys.md5Key(this) == previousSignature
    }
}
