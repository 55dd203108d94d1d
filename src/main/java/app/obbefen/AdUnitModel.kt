/*
 * Describes one ad unit request for RequestKeys. Type and placement IDs come from the AdType, and
 * the signature is recomputed through RequestKeys.md5Key on every read.
 */
package app.obbefen

import app.adtype.AdType
import app.gender.core.AdModel
import app.gender.core.RequestKeys

class AdUnitModel(
    override val placementId: String,
    override val adUnitType: AdType,
    override val sp: String?,
    override val categories: String?,
    override val specificCategories: String?
) : AdModel {
    override val sdkVersion: String = "3.0.0.17"
    override val tid: String = adUnitType.getTypeId()
    override val auid: String = adUnitType.getPlacementId()
    override val sk = ""
    /**
     * Sets sp, categories and specificCategories to empty strings, not null.
     */
    constructor(placementId: String, adUnitType: AdType) : this(placementId, adUnitType, "", "", "")
    override val signature: String
        get() = RequestKeys.md5Key(this)

    override fun isValid(): Boolean = RequestKeys.hasAnyField(this)

    override fun matchesSignature(previousSignature: String): Boolean =
        signature == previousSignature
}
