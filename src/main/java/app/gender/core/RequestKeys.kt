/*
 * md5Key and hasAnyField turn an AdModel into a cache key and a validity test; md5Key joins fields
 * with "|" and writes a null field as the text "null".
 */
package app.gender.core

import netutils.md5

object RequestKeys {

    /**
     * md5 of every request field, so two models with the same fields share a key.
     */
    fun md5Key(ad: AdModel): String = listOf(
        ad.sdkVersion, ad.tid, ad.auid, ad.placementId, ad.categories, ad.specificCategories,
        ad.sp, ad.sk, ad.adUnitType.toString()
    ).joinToString("|").md5()

    /**
     * Only placementId, categories, specificCategories, sp and sk are checked, and null and ""
     * both count as unset.
     */
    fun hasAnyField(ad: AdModel): Boolean = listOf(
        ad.placementId, ad.categories, ad.specificCategories, ad.sp, ad.sk
    ).any { !it.isNullOrEmpty() }
}
