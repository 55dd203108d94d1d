/*
 * Holds one shared slot. It is volatile, so callbacks set on the calling thread are seen by the
 * activity's thread.
 */
package app.ads

import com.appnext.adunits.interstitial.InterstitialAdCallbacks

/**
 * Carries the callbacks of the current show to InterstitialAdActivity, which takes them and clears
 * the slot. A later show replaces them.
 */
object InterstitialCallbackHolder {
    @Volatile
    var callbacks: InterstitialAdCallbacks? = null
}
