package ads

import app.adtype.AdType
import app.adtype.AdUnitTypeB
import app.gender.core.AdModel
import model.hasAnyField
import model.md5Key

internal class NativeAdModel(
    override val placementId: String,
    override val adUnitType: AdType = AdUnitTypeB,
    override val categories: String? = "",
    override val specificCategories: String? = "",
    override val searchPackage: String = "",
    override val signatureKey: String = ""

    ) : AdModel {

    override val version = "3.0.0.17"
    /**
     * Both IDs come from the ad unit type, not from constructor arguments.
     */
    override val transactionId = adUnitType.typeId
    override val adUnitId = adUnitType.placementId

    override fun toString(): String {
        return "NativeAdModel(VID='$version', TID='$transactionId', AUID='$adUnitId', " +
                "placementID='$placementId', categories=$categories, specificCategories=$specificCategories, " +
                "sp=$searchPackage, sk=$signatureKey, adUnitType=$adUnitType)"
    }

    override fun computeSignature(): String = this.md5Key()
    override fun isValid(): Boolean = hasAnyField()
    /**
     * Gives the same result as comparing computeSignature() with the previous signature.
     */
    override fun matchesSignature(previousSignature: String): Boolean {
        return this.md5Key() == previousSignature
    }
}
