/*
 * Carries a call outcome as a success or error object, a code and a network flag; it counts as
 * successful exactly when successObject is non-null.
 */
package com.appnext.nexdk.domain.model.networkmodels

import androidx.annotation.Keep

@Keep
data class Result<T>(
    var successObject: T? = null,
    var errorObject: ErrorMessage? = null,
    var code: Int? = null,
    var isFromNetwork: Boolean = false
) {
    val isSuccessful: Boolean
        get() {
            return successObject != null
        }
}
