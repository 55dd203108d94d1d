package com.appnext.suggestedappswider

import androidx.annotation.Keep
import com.appnext.core.ECPM

/**
 * Suggested apps wider data container.
 *
 */
@Keep
interface AppnextSuggestedAppsWiderDataContainer {


    /**
     * AppnextSuggestedAppsWiderView.load reads only this value, and only to log it.
     */
    val ecpm: ECPM

}
