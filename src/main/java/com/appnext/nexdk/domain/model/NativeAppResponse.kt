/*
 * Wraps a list of AppnextNativeApp entries, which is empty by default.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

@Keep
data class NativeAppResponse(
    val apps: List<AppnextNativeApp> = listOf()
)
