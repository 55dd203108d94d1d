package com.appnext.suggestedappswider

import androidx.annotation.Keep
import com.appnext.nexdk.callbacks.AdViewCallbacks

/**
 * Suggested apps wider view callbacks.
 */
@Keep
interface AppnextSuggestedAppsWiderViewCallbacks : AdViewCallbacks
