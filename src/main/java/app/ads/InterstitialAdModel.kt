/*
 * Describes one interstitial ad request: the placement, the ad unit type, the targeting strings
 * and a fixed SDK version. The secondary constructor covers the common case where only a placement
 * is known. tid and auid follow whatever type is passed, so a non-interstitial type gives that
 * type's IDs.
 */
package app.ads

import app.adtype.AdType
import app.adtype.AdUnitTypeInterstitial
import app.gender.core.AdModel
import app.gender.core.RequestKeys

/**
 * Ad request model. Its signature and validity are recomputed from the fields through RequestKeys
 * on each access.
 */
class InterstitialAdModel(
    override val placementId: String,
    override val adUnitType: AdType,
    override val categories: String?,
    override val specificCategories: String?,
    override val sp: String,
    override val sk: String,
) : AdModel {

    /**
     * Single-argument form: interstitial ad type, with empty categories, specificCategories, sp and
     * sk.
     */
    constructor(placementId: String) : this(placementId, AdUnitTypeInterstitial, "", "", "", "")

    /**
     * Sent as vid in the offers query, and equal to the other ad models' version.
     */
    override val sdkVersion: String = "3.0.0.17"
    /**
     * tid and auid are fixed from adUnitType at construction.
     */
    override val tid: String = adUnitType.getTypeId()
    override val auid: String = adUnitType.getPlacementId()

    /**
     * Each read computes the key again, so a caller that wants to compare later must store the
     * value.
     */
    override val signature: String
        get() = RequestKeys.md5Key(this)

    override fun isValid(): Boolean =
        RequestKeys.hasAnyField(this)

    /**
     * True only when the key computed now equals the given one, such as a signature saved from an
     * earlier request with the same fields.
     */
    override fun matchesSignature(previousSignature: String): Boolean {
        return RequestKeys.md5Key(this) == previousSignature
    }

    /**
     * StringBuilder.append writes a null String? as null, so missing categories print as the word
     * null.
     */
    override fun toString(): String {
        return buildString {
            append("InterstitialAdModel(")
            append("VID='").append(sdkVersion).append("', ")
            append("TID='").append(tid).append("', ")
            append("AUID='").append(auid).append("', ")
            append("placementID='").append(placementId).append("', ")
            append("categories=").append(categories).append(", ")
            append("specificCategories=").append(specificCategories).append(", ")
            append("sp=").append(sp).append(", ")
            append("sk=").append(sk).append(", ")
            append("adUnitType=").append(adUnitType).append(')')
        }
    }
}
