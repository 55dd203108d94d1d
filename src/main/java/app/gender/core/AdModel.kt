/*
 * In RewardedAdModel, signature and matchesSignature both come from RequestKeys.md5Key over the
 * request fields, and isValid comes from RequestKeys.hasAnyField.
 */
package app.gender.core

import app.adtype.AdType

/**
 * The parameters of one ads request. signature identifies them, so a cached answer is reused only
 * for the same parameters.
 */
interface AdModel {
    val placementId: String
    val adUnitType: AdType
    val categories: String?
    val specificCategories: String?
    val sp: String?
    val sk: String?
    val sdkVersion: String
    val tid: String
    val auid: String
    val signature: String
    fun isValid(): Boolean
    fun matchesSignature(previousSignature: String): Boolean
}
