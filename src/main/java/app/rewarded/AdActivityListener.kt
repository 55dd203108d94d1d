/*
 * Keeps the page bridge apart from the activity: the bridge calls only these members, and
 * RewardedAdActivity decides what each one does.
 */
package app.rewarded

/**
 * What RewardedAdActivity offers its page bridge (RewardedWebInterface).
 */
interface AdActivityListener {
    /**
     * True once the page allows the back button to close the ad.
     */
    var canClose: Boolean

    fun closeAd(fromBack: Boolean)

    fun setOrientation(orientation: String)

    /**
     * Called when the page reports that the video ended.
     */
    fun grantReward()
}
