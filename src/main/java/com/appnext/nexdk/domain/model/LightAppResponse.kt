/*
 * Wraps a list of LightApp entries, which is empty when none is given.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

@Keep
data class LightAppResponse(
    val apps: List<LightApp> = listOf(),
)
