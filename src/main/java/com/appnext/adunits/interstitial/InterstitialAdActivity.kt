/*
 * Hosts a shown interstitial full screen. onCreate admits a launch only when its sdk_token extra
 * matches SdkTokenHolder, clears that token, and takes the show callbacks out of
 * InterstitialCallbackHolder, so each token and callback set serve one activity. It then builds a
 * themed FrameLayout, hides the system bars and starts WebViewSetupCoroutine with the bridge on a
 * main-thread scope. The bridge is built with this activity, whose AdActivityHost members
 * (changeOrientation, closeAd, canCloseOnBack) control orientation and closing; onDestroy cancels
 * the scope and tears down the web view.
 */
package com.appnext.adunits.interstitial

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import app.ads.AdActivityHost
import app.ads.InterstitialCallbackBridge
import app.ads.InterstitialCallbackHolder
import app.ads.WebViewSetupCoroutine
import app.rewarded.SdkTokenHolder
import app.webview.CustomWebView

import netutils.isDarkMode

import sdk.debug.AppLogger

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class InterstitialAdActivity : Activity(),
    AdActivityHost {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or its siblings;
     * the scope is cancelled in onDestroy.
     */
    val coroutineScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.Dispatchers.Main + kotlinx.coroutines.SupervisorJob()
    )
    /**
     * Back presses are ignored while this is false, and nothing in this class sets it to true.
     */
    override var canCloseOnBack = false
    /**
     * If set, onDestroy destroys it and removes it from the container.
     */
    var webView: CustomWebView? = null
    /**
     * Holds the last value given to changeOrientation; while it is empty, closeAd leaves
     * orientation alone.
     */
    var currentOrientation: String = ""
    var placementId: String = ""
    var adCallbacks: InterstitialAdCallbacks? = null
    val adType = "interstitial"
    var container: android.widget.FrameLayout? = null
    companion object {
        var openCount = 0
    }

    /**
     * Built with this activity as its host; set to null when the ad closes and on destroy.
     */
    var bridge: InterstitialCallbackBridge? =
        InterstitialCallbackBridge(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.logDebug("AD_TEST", "onCreate")
        // The activity may only be opened with the one-time token issued by the SDK
        val token = intent.getStringExtra("sdk_token")
        // A missing or blank extra fails before the comparison, so a blank holder token can never
        // match.
        val isValid = !token.isNullOrBlank() && SdkTokenHolder.token == token
        if (isValid) {
            // Clearing the holder makes the token single-use: a second launch carrying the same
            // extra no longer matches.
            SdkTokenHolder.token = ""
        } else {
            AppLogger.logError("SECURITY", "Invalid token → closing activity")
            // Returning right after finish means a rejected launch creates no views and starts no
            // coroutine.
            finish()
            return
        }
        // The callbacks move out of the shared holder and the holder is nulled, so a later show
        // must register its own.
        adCallbacks = InterstitialCallbackHolder.callbacks
        InterstitialCallbackHolder.callbacks = null
        placementId = intent.getStringExtra("extra_placement_id") ?: ""
        // Locks to the sensor variant of the current orientation: a device held in landscape gets
        // SENSOR_LANDSCAPE, which still allows turning between the two landscape sides.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        requestedOrientation =
            if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        val isDarkMode = isDarkMode(this)
        val bgColor = if (isDarkMode) Color.BLACK else Color.WHITE
        container = android.widget.FrameLayout(this).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(bgColor)
        }
        setContentView(container)
        // API 30 and later use WindowInsetsController; older levels fall back to the
        // systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars())
                // A swipe from an edge shows the bars for a moment, after which they hide again.
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // IMMERSIVE_STICKY gives the same swipe-to-reveal behaviour on older levels.
            window.decorView.systemUiVisibility =
                (android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
        // The local copy is what the coroutine captures, so later nulling of the bridge field does
        // not change the reference that setup holds.
        val controller = bridge
        AppLogger.logDebug("TEST", "initCustomWebView")
        try {
            // Dispatchers.Main posts the block, so web view setup runs after onCreate returns.
            coroutineScope.launch {
                WebViewSetupCoroutine(this@InterstitialAdActivity, controller).run()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Reapplies the immersive settings each time the window regains focus, because focus changes
     * can bring the system bars back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                window.setDecorFitsSystemWindows(false)

                val controller = window.insetsController
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars())
                    controller.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // Android 10 (API 29) and below
                window.decorView.systemUiVisibility =
                    (android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
        }
    }

    /**
     * super.onBackPressed is not called, so Back does nothing until canCloseOnBack is true, and
     * then it closes with fromBack set.
     */
    override fun onBackPressed() {
        AppLogger.logDebug("TEST", "onBackPressed")
        if (canCloseOnBack) {
            closeAd(true)
        }
    }

    /**
     * The scope is cancelled before the web view is destroyed and then detached from the
     * container; any Throwable raised during this teardown is caught, so onDestroy still returns.
     */
    override fun onDestroy() {
        AppLogger.logDebug("TEST", "onDestroy")
        super.onDestroy()
        coroutineScope.cancel()
        bridge = null
        adCallbacks = null
        try {
            AppLogger.logDebug("TEST", "destroyInternal")
            webView?.let { wv ->
                wv.destroyWebView()
                container?.removeView(wv)
            }
            bridge = null
            adCallbacks = null
            webView = null
            AppLogger.logDebug("TEST", "loadFinished null")
            coroutineScope.cancel()
        } catch (_: Throwable) {
        }
    }

    override fun onResume() {
        super.onResume()
        AppLogger.logDebug("AD_TEST", "onResume")
    }

    override fun onStart() {
        super.onStart()
        AppLogger.logDebug("AD_TEST", "onResume")
    }

    /**
     * The change is posted to the UI thread so it can be called from any thread. Any value other
     * than portrait or landscape unlocks orientation with UNSPECIFIED, and the raw string is
     * stored either way.
     */
    override fun changeOrientation(orientation: String) {
        runOnUiThread {
            requestedOrientation = when (orientation) {
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            currentOrientation = orientation
        }
    }


    /**
     * onAdClosed is sent only when fromBack is true; a call with false reports nothing here.
     */
    override fun closeAd(fromBack: Boolean) {
        if (fromBack) {
            adCallbacks?.onAdClosed()
        }
        // Switch back to the opposite of the orientation the ad requested
        if (currentOrientation.isNotEmpty()) {
            // Example: if the ad last asked for portrait, this calls changeOrientation with
            // landscape; any other non-empty value stays empty, which changeOrientation turns into
            // UNSPECIFIED.
            var oppositeOrientation = ""
            if (currentOrientation == "portrait") {
                oppositeOrientation = "landscape"
            } else if (currentOrientation == "landscape") {
                oppositeOrientation = "portrait"
            }
            AppLogger.logDebug("TEST222", "backToInitOrientation ${oppositeOrientation}")
            changeOrientation(oppositeOrientation)
        }
        bridge = null
        // finish runs on the web view's message queue, after work already queued there;
        // overridePendingTransition(0, 0) removes the exit animation.
        webView?.post {
            finish()
            overridePendingTransition(0, 0)
        }
    }
}
