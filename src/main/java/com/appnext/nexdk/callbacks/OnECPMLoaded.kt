/*
 * Reports a loaded eCPM through ecpm, or a failure through error.
 */
package com.appnext.nexdk.callbacks

import androidx.annotation.Keep
import com.appnext.core.AppnextError
import com.appnext.core.ECPM

@Keep
interface OnECPMLoaded {
    fun ecpm(ecpm: ECPM)
    fun error(error: AppnextError)
}
