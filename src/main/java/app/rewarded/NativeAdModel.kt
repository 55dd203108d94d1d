package app.rewarded

import app.adtype.AdType
import app.gender.core.AdModel
import app.gender.core.RequestKeys
import com.appnext.adunits.rewardedads.RewardedPostback

/**
 * Request parameters for one ad unit. categories and specificCategories default to "" but may also
 * be null.
 */
class NativeAdModel(
    private val placementId: String,
    private val adUnitType: AdType,
    private val categories: String? = "",
    private val specificCategories: String? = "",
    private val sp: String = "",
    private val sk: String = "",
    private val rewardedPostback: RewardedPostback? = null,
) : AdModel {
    private val sdkVersion = "3.0.0.17";

    /**
     * trackingId and adUnitId are read from adUnitType once, at construction.
     */
    private val trackingId = adUnitType.getTypeId();

    private val adUnitId = adUnitType.getPlacementId();

    override fun getSdkVersion(): String = sdkVersion

    override fun getTrackingId(): String = trackingId

    override fun getAdUnitId(): String = adUnitId

    override fun getPlacementId(): String = placementId

    override fun getCategories(): String? = categories

    override fun getSpecificCategories(): String? = specificCategories

    override fun getSp(): String = sp

    override fun getAdUnitType(): AdType {
        return adUnitType;
    }

    override fun getSk(): String {
        return sk;
    }

    /**
     * rewardedPostback shows up here only; no getter returns it.
     */
    override fun toString(): String {
        return "NativeAdModel(VID='$sdkVersion', " +
                "TID='$trackingId', AUID='$adUnitId', " +
                "placementID='$placementId', " +
                "categories=$categories, specificCategories=$specificCategories, " +
                "sp=$sp, sk=$sk, adUnitType=$adUnitType, " +
                "rewardedPostback=$rewardedPostback)"
    }

    /**
     * The signature is an MD5 key built from this model.
     */
    override fun getSignature(): String? {
        return RequestKeys.md5Key(this)
    }

    override fun isValid(): Boolean {
        return RequestKeys.hasAnyField(this)
    }

    /**
     * Recomputes the key on every call and compares it with the earlier signature as an exact
     * string.
     */
    override fun matchesSignature(previousSignature: String): Boolean {
        return RequestKeys.md5Key(this) == previousSignature
    }


}
