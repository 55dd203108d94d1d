/*
 * Holds the parameters of one banner ad request and leaves hashing and validation to RequestKeys.
 * isValid lets a caller check that the request carries any field at all, and matchesSignature lets
 * it compare the request with an earlier one by its MD5 key.
 */
package banner

import app.adtype.AdType
import app.gender.core.AdModel
import app.gender.core.RequestKeys

class BannerAdModel(
    override val placementId: String,
    override val adUnitType: AdType,
    override val categories: String?,
    override val specificCategories: String?,
    override val sp: String,
    override val sk: String
) : AdModel {

    override val sdkVersion: String = "3.0.0.17"
    /**
     * Both values come from adUnitType, so auid is the ad type's placementId, not the
     * placementId passed to the constructor.
     */
    override val tid: String = adUnitType.getTypeId()
    override val auid: String = adUnitType.getPlacementId()

    /**
     * Recomputed by RequestKeys.md5Key on every read, the same call matchesSignature makes, so the
     * two agree for the same instance.
     */
    override val signature: String
        get() = RequestKeys.md5Key(this)

    override fun isValid(): Boolean {
        return RequestKeys.hasAnyField(this)
    }

    override fun matchesSignature(previousSignature: String): Boolean {
        return RequestKeys.md5Key(this) == previousSignature
    }

    /**
     * Prints sdkVersion, tid and auid under the labels VID, TID and AUID.
     */
    override fun toString(): String {
        return "BannerAdModel(" +
                "VID='$sdkVersion', " +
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
