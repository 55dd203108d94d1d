/*
 * Load callbacks: a required error override from AdLoadListener, plus a success signal that
 * carries no data.
 */
package com.appnext.nexdk.callbacks

import listeners.AdLoadListener
import androidx.annotation.Keep
import com.appnext.core.AppnextError

@Keep
interface AdLoadCallbacks : AdLoadListener {

    override fun onAdsLoadedError(error: AppnextError)

    fun onAdsLoadedSuccessfully()
}
