/*
 * Hands the current show's callbacks to the ad activity through one volatile slot that all threads
 * see.
 */
package ads

import com.appnext.adunits.fullscreenads.FullScreenVideoCallbacks

/**
 * Carries the callbacks of the current full-screen video show to RewardedAdActivity, which takes
 * them and clears the slot.
 */
object FullScreenCallbackHolder {
    @Volatile
    var callbacks: FullScreenVideoCallbacks? = null
}
