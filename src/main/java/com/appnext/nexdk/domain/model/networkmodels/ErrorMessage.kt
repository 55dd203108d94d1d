/*
 * Wraps an optional error text, which defaults to null and can be changed after creation.
 */
package com.appnext.nexdk.domain.model.networkmodels

import androidx.annotation.Keep

@Keep
data class ErrorMessage(var error: String? = null)
