/*
 * Describes one suggested banner request: the placement, the ad unit type, the targeting strings
 * and a fixed version. tid and auid are taken from the type at construction. Validity and the
 * signature come from RequestKeys, and matchesSignature compares a freshly computed key with an
 * earlier one.
 */
package app.banner

import app.adtype.AdType
import app.gender.core.AdModel
import app.gender.core.RequestKeys

/**
 * Unlike the wider model, sp and sk are non-null and always supplied by the caller.
 */
class SuggestedBannerAdModel(
    override val placementId: String,
    override val adUnitType: AdType,
    override val categories: String?,
    override val specificCategories: String?,
    override val sp: String,
    override val sk: String
) : AdModel {
    /**
     * Same fixed version string as the other ad models.
     */
    override val sdkVersion: String = "3.0.0.17"
    override val tid: String = adUnitType.getTypeId()
    override val auid: String = adUnitType.getPlacementId()

    /**
     * Recomputed from the fields on every read.
     */
    override val signature: String
        get() = RequestKeys.md5Key(this)

    override fun isValid(): Boolean = RequestKeys.hasAnyField(this)

    /**
     * Reads signature, so the key is recomputed for every comparison.
     */
    override fun matchesSignature(previousSignature: String): Boolean =
        signature == previousSignature


    /**
     * Shows sdkVersion, tid and auid under the labels VID, TID and AUID, and prints sk as well.
     */
    override fun toString(): String {
        return "SuggestedBannerAdModel(VID='$sdkVersion', " +
                "TID='$tid', " +
                "AUID='$auid', " +
                "placementID='$placementId', " +
                "categories=$categories, " +
                "specificCategories=$specificCategories, " +
                "sp=$sp, " +
                "sk=$sk, " +
                "adUnitType=$adUnitType)"
    }
}
