/*
 * Each method forwards one page call to the AdActivityHost (closing the ad, allowing back-press
 * closing, or setting orientation), then logs it.
 */
package app.ads

import android.webkit.JavascriptInterface
import sdk.debug.AppLogger

/**
 * JS bridge that exposes interstitial exit actions to the web view.
 */
class WebInterfaceBridge(val interstitialExitInterface: AdActivityHost) {

    /**
     * Page JavaScript can call these methods; they run on a WebView background thread, not the
     * main thread.
     */
    @JavascriptInterface
    fun closeWindow() {
        interstitialExitInterface.closeAd(true)
        AppLogger.logInfo("WebInterface Interstitial", "closeWindow")
    }

    @JavascriptInterface
    fun enableBack(enable: Boolean) {
        interstitialExitInterface.canCloseOnBack = enable
        AppLogger.logInfo("WebInterface Interstitial", "enableBack = $enable")
    }

    @JavascriptInterface
    fun setOrientation(orientation: String) {
        interstitialExitInterface.changeOrientation(orientation)
        AppLogger.logInfo("WebInterface Interstitial", "setOrientation = $orientation")
    }
}
