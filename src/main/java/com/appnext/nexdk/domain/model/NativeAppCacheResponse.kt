/*
 * Wraps a list of NativeAdsCache entries, which is empty by default.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

@Keep
data class NativeAppCacheResponse(
    val apps: List<NativeAdsCache> = listOf()
)
