/*
 * Key, validity and signature checks all go through RequestKeys, so every field except
 * rewardedPostback feeds the cache key. Two models that differ only in postback therefore share a
 * key.
 */
package app.rewarded

import app.adtype.AdType
import app.gender.core.AdModel
import app.gender.core.RequestKeys
import com.appnext.adunits.rewardedads.RewardedPostback

/**
 * Request parameters for one ad unit. categories and specificCategories default to "" but may also
 * be null.
 */
class RewardedAdModel(
    override val placementId: String,
    override val adUnitType: AdType,
    override val categories: String? = "",
    override val specificCategories: String? = "",
    override val sp: String = "",
    override val sk: String = "",
    private val rewardedPostback: RewardedPostback? = null,
) : AdModel {
    override val sdkVersion = "3.0.0.17";

    /**
     * tid and auid are read from adUnitType once, at construction.
     */
    override val tid = adUnitType.getTypeId();

    override val auid = adUnitType.getPlacementId();

    /**
     * rewardedPostback shows up here only; no getter returns it.
     */
    override fun toString(): String {
        return "RewardedAdModel(VID='$sdkVersion', " +
                "TID='$tid', AUID='$auid', " +
                "placementID='$placementId', " +
                "categories=$categories, specificCategories=$specificCategories, " +
                "sp=$sp, sk=$sk, adUnitType=$adUnitType, " +
                "rewardedPostback=$rewardedPostback)"
    }

    /**
     * The signature is an MD5 key built from this model.
     */
    override val signature: String
        get() = RequestKeys.md5Key(this)

    /**
     * True when any of placementId, categories, specificCategories, sp or sk is non-empty, so a
     * model with only sp "x" is valid even with an empty placement.
     */
    override fun isValid(): Boolean {
        return RequestKeys.hasAnyField(this)
    }

    /**
     * Recomputes the key on every call and compares it with the earlier signature as an exact
     * string.
     */
    override fun matchesSignature(previousSignature: String): Boolean {
        // Gives the same value as signature, so passing this model's own signature always returns
        // true.
        return RequestKeys.md5Key(this) == previousSignature
    }


}
