package com.appnext.suggestedappswider

import androidx.annotation.Keep
import com.appnext.core.AppnextError
import listeners.AdLoadListener

/**
 * Suggested apps wider loader callbacks.
 */
@Keep
interface AppnextSuggestedAppsWiderLoaderCallbacks : AdLoadListener {

    /**
     * Will be called when ads were loaded successfully.
     */
    fun onAdsLoadedSuccessfully(appnextSuggestedAppsWiderDataContainer: AppnextSuggestedAppsWiderDataContainer)

    /**
     * Will be called upon an error while loading ads.
     */
    override fun onAdsLoadedError(error: AppnextError)
}
