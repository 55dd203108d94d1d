/*
 * Enumerates the SDK's failure kinds, each bound to one fixed message. No two messages are equal,
 * so a message text maps back to exactly one constant.
 */
package com.appnext.core

import androidx.annotation.Keep

/**
 * Errors the SDK hands to its callbacks. errorMessage is the text carried in ErrorMessage results
 * and sent by the page; ErrorLookup turns it back into the error.
 */
@Keep
enum class AppnextError(val errorMessage: String) {
    SDK_NOT_INIT("SDK not initialized"),
    NO_ADS("No ads"),
    CONNECTION_ERROR("Connection error"),
    INTERNAL_ERROR("Internal error"),
    MISSING_PLACEMENT_ID("Missing placement id"),
    REWARDED_NOT_LOADED("Rewarded ad not loaded"),
    INTERSTITIAL_NOT_LOADED("Interstitial not loaded"),
    FULLSCREEN_NOT_LOADED("Full screen video not loaded"),
    VIEW_RENDER_ERROR("View render error");
}
