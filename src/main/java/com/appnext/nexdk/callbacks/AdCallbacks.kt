/*
 * Merges the view and load callbacks so one listener can implement both.
 */
package com.appnext.nexdk.callbacks

import androidx.annotation.Keep

@Keep
interface AdCallbacks: AdViewCallbacks, AdLoadCallbacks
