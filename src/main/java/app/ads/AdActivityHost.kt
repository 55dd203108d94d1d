/*
 * Implemented by the interstitial activity. The page bridge and web view call it to close the ad
 * or to change the orientation.
 */
package app.ads

/**
 * What the interstitial activity offers its page bridge (WebInterfaceBridge) and CustomWebView:
 * closing the ad, letting back close it, and locking the orientation.
 */
interface AdActivityHost {
    /**
     * True once the page allows the back button to close the ad.
     */
    var canCloseOnBack: Boolean

    fun closeAd(fromBack: Boolean)

    fun changeOrientation(orientation: String)
}
