package banner

import app.adtype.AdType
import app.gender.core.AdModel
import app.gender.core.RequestKeys

class BannerAdModel(
    override val placementId: String,
    override val adUnitType: AdType,
    override val categories: String?,
    override val specificCategories: String?,
    override val searchPackage: String,
    override val searchKey: String
) : AdModel {

    override val sdkVersion: String = "3.0.0.17"
    /**
     * Both values come from adUnitType, so adUnitId is the ad type's placementId, not the
     * placementId passed to the constructor.
     */
    override val trackingId: String = adUnitType.typeId
    override val adUnitId: String = adUnitType.placementId

    override fun getSignature(): String {
        return RequestKeys.md5Key(this)
    }

    override fun isValid(): Boolean {
        return RequestKeys.hasAnyField(this)
    }

    override fun matchesSignature(signature: String): Boolean {
        // The key is recomputed from the current fields on every call, so a match means the same
        // field values as when the signature was produced.
        return RequestKeys.md5Key(this) == signature
    }

    override fun toString(): String {
        return "BannerAdModel(" +
                "VID='$sdkVersion', " +
                "TID='$trackingId', " +
                "AUID='$adUnitId', " +
                "placementID='$placementId', " +
                "categories=$categories, " +
                "specificCategories=$specificCategories, " +
                "sp=$searchPackage, " +
                "sk=$searchKey, " +
                "adUnitType=$adUnitType)"
    }
}
