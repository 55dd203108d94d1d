/*
 * Lets JavaScript in a WebView close the rewarded ad, allow or block back, change orientation and
 * grant the reward. Each method casts the stored listener to RewardedAdActivity, so that activity
 * must be passed in.
 */
package ads

import android.webkit.JavascriptInterface
import com.appnext.adunits.rewardedads.RewardedAdActivity
import sdk.debug.AppLogger

internal class FullScreenWebInterface constructor(private val fullScreenExitInterface: ActivityLifecycleListener) {

    /**
     * Android calls these methods on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    fun closeWindow() {
        (fullScreenExitInterface as RewardedAdActivity).closeAd(true)
        AppLogger.logInfo("WebInterface FullScreen", "closeWindow")
    }

    @JavascriptInterface
    fun enableBack(enable: Boolean) {
        (fullScreenExitInterface as RewardedAdActivity).canClose = enable
        AppLogger.logInfo("WebInterface FullScreen", "enableBack = $enable")

    }

    @JavascriptInterface
    fun setOrientation(orientation: String) {
        (fullScreenExitInterface as RewardedAdActivity).setOrientation(orientation)
        AppLogger.logInfo("WebInterface FullScreen", "setOrientation = $orientation")


    }

    /**
     * The reward is granted when the page signals that the video has ended.
     */
    @JavascriptInterface
    fun onVideoEnded() {
        (fullScreenExitInterface as RewardedAdActivity).grantReward()
        AppLogger.logInfo("WebInterface FullScreen", "onVideoEnded")
    }

}
