/*
 * Bridges page JavaScript to the ad activity: each of the four methods forwards to the
 * AdActivityListener, then logs. WebView runs these calls on its own background thread, not the
 * main thread, so the listener must handle any UI work itself.
 */
package app.rewarded

import android.webkit.JavascriptInterface
import sdk.debug.AppLogger

class RewardedWebInterface(

    val rewardedExitInterface: AdActivityListener

) {

    @JavascriptInterface
    fun closeWindow() {

        rewardedExitInterface.closeAd(true)
        AppLogger.logInfo("WebInterface Rewarded", "closeWindow")
    }

    @JavascriptInterface
    fun enableBack(enabled: Boolean) {

        rewardedExitInterface.canClose = enabled
        AppLogger.logInfo("WebInterface Rewarded", "enableBack = $enabled")
    }

    @JavascriptInterface
    fun setOrientation(orientation: String) {

        rewardedExitInterface.setOrientation(orientation)
        AppLogger.logInfo("WebInterface Rewarded", "setOrientation = $orientation")
    }

    @JavascriptInterface
    fun onVideoEnded() {

        rewardedExitInterface.grantReward()
        AppLogger.logInfo("WebInterface Rewarded", "onVideoEnded")
    }
}
