/*
 * One shared slot: a second show before the activity reads it replaces the first show's callbacks.
 */
package app.rewarded

import com.appnext.adunits.rewardedads.RewardedAdCallbacks

/**
 * Carries the callbacks of the current rewarded show to RewardedAdActivity, which takes them and
 * clears the slot.
 */
object PendingRewardCallbacks {
    @Volatile
    var rewardedAdCallbacks: RewardedAdCallbacks? = null
}
