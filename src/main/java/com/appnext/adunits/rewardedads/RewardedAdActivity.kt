/*
 * Shows one full-screen ad page and passes its events to the host's callbacks. onCreate reads
 * placement, type and reward postback from the intent and takes the waiting callbacks. It then
 * locks orientation, builds an edge-to-edge container and starts page setup on the main-thread
 * scope with an AdCallbackBridge. After that the page drives the activity through setOrientation,
 * grantReward and closeAd, and back presses work only once canClose is true. onDestroy cancels the
 * scope, drops the callbacks and destroys the web view.
 */
package com.appnext.adunits.rewardedads

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import ads.ActivityLifecycleListener
import ads.FullScreenCallbackHolder
import app.ads2.AdsGlobals
import app.adtype.AdType
import app.adtype.AdUnitTypeDefault
import app.adtype.AdUnitTypeFullScreenVideo
import app.adtype.AdUnitTypeRewarded
import app.rewarded.AdActivityListener
import app.rewarded.AdCallbackBridge
import app.rewarded.PendingRewardCallbacks
import app.rewarded.RewardedAdSetupCoroutine
import app.rewarded.RewardedPostbackSender
import app.rewarded.SdkTokenHolder
import app.webview.CustomWebView
import com.appnext.adunits.fullscreenads.FullScreenVideoCallbacks

import netutils.isDarkMode

import sdk.debug.AppLogger

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Full-screen host for one rewarded ad or full-screen video, chosen by the "extra_ad_unit_type"
 * extra. Like InterstitialAdActivity it continues only when launched with the token held in
 * SdkTokenHolder, and it takes the callbacks left in the holder of its unit type.
 */
class RewardedAdActivity : Activity(), AdActivityListener, ActivityLifecycleListener {

    /**
     * Uses the Main dispatcher with a SupervisorJob; the scope is cancelled in onDestroy, which
     * stops any setup still in flight.
     */
    val coroutineScope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.Dispatchers.Main + kotlinx.coroutines.SupervisorJob()
    )
    /**
     * Back presses are swallowed until the page enables back.
     */
    override var canClose = false
    var adView: CustomWebView? = null
    var container: android.widget.FrameLayout? = null
    var placementId: String = ""
    /**
     * AdUnitTypeDefault, the fallback type, makes grantReward and closeAd send no callbacks.
     */
    var adUnitType: AdType = AdUnitTypeDefault
    /**
     * RewardedAdCallbacks for a rewarded ad, FullScreenVideoCallbacks for a full-screen video.
     */
    var callbacks: Any? = null
    var rewardedPostback: RewardedPostback? = null
    /**
     * Last value given to setOrientation; when it is empty, closeAd leaves orientation untouched.
     */
    var currentOrientation: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.logDebug("AD_TEST", "onCreate")
        // The activity may only be opened with the one-time token issued by the SDK
        val token = intent.getStringExtra("sdk_token")
        // A null or blank extra is refused even while the holder is empty, so an empty holder
        // never matches.
        if (!token.isNullOrBlank() && SdkTokenHolder.token == token) {
            // Clearing the holder makes the token single-use: relaunching the same intent finishes
            // at once.
            SdkTokenHolder.token = ""
        } else {
            AppLogger.logError("SECURITY", "Invalid token → closing activity")
            finish()
            // Returning here skips all setup, so onDestroy later finds adView null.
            return
        }
        placementId = intent.getStringExtra("extra_placement_id") ?: ""
        // The extra is compared with each type's toString(); a missing or unknown value gives
        // AdUnitTypeDefault.
        adUnitType = when (intent.getStringExtra("extra_ad_unit_type")) {
            AdUnitTypeRewarded.toString() -> AdUnitTypeRewarded
            AdUnitTypeFullScreenVideo.toString() -> AdUnitTypeFullScreenVideo
            else -> AdUnitTypeDefault
        }
        // as? leaves null when the extra is missing or of another type, and then no reward
        // postback is sent.
        @Suppress("DEPRECATION")
        rewardedPostback = intent.getSerializableExtra("extra_transaction_id") as? RewardedPostback
        // Callbacks are moved out of their holder, so the next show starts from null.
        when (adUnitType) {
            AdUnitTypeRewarded -> {
                callbacks = PendingRewardCallbacks.rewardedAdCallbacks
                PendingRewardCallbacks.rewardedAdCallbacks = null
            }
            AdUnitTypeFullScreenVideo -> {
                callbacks = FullScreenCallbackHolder.callbacks
                FullScreenCallbackHolder.callbacks = null
            }
            else -> {}
        }
        // Locks to the sensor variant of the current orientation, so the ad opens as the device is
        // held and can only turn 180 degrees.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        requestedOrientation =
            if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        container = android.widget.FrameLayout(this).apply {
            layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The background follows the system dark mode, black or white, behind the page.
            setBackgroundColor(if (isDarkMode(this@RewardedAdActivity)) Color.BLACK else Color.WHITE)
        }
        setContentView(container)
        hideSystemBars()
        val bridge = AdCallbackBridge(this)
        // Dispatchers.Main posts the setup, so it starts after onCreate returns.
        coroutineScope.launch {
            RewardedAdSetupCoroutine.setup(this@RewardedAdActivity, bridge)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can reappear while focus is away, so they are hidden again each time focus
        // returns.
        if (hasFocus) {
            hideSystemBars()
        }
    }

    private fun hideSystemBars() {
        // API 30 and up use WindowInsetsController; older versions use the deprecated UI
        // visibility flags with IMMERSIVE_STICKY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.hide(WindowInsets.Type.systemBars())
                // A swipe shows the bars briefly, and they hide again on their own.
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Without canClose, back does nothing, not even finishing the activity.
        if (canClose) {
            closeAd(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()
        // Dropping the callbacks keeps later events from reaching the host once the activity is
        // gone.
        callbacks = null
        // Teardown errors are swallowed so that onDestroy always completes.
        try {
            adView?.let { wv ->
                wv.destroyWebView()
                container?.removeView(wv)
            }
            adView = null
        } catch (_: Throwable) {
        }
    }

    /**
     * Runs on the UI thread so bridge calls may come from any thread. Strings other than
     * "portrait" and "landscape" unlock orientation.
     */
    override fun setOrientation(orientation: String) {
        runOnUiThread {
            requestedOrientation = when (orientation) {
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // The raw string is stored, even one that only unlocked orientation.
            currentOrientation = orientation
        }
    }

    /**
     * The video ended: the callbacks hear onVideoEnded, and a rewarded ad with a RewardedPostback
     * posts the reward on the shared IO scope, so closing the activity does not cancel it.
     */
    override fun grantReward() {
        when (adUnitType) {
            AdUnitTypeRewarded -> {
                (callbacks as? RewardedAdCallbacks)?.onVideoEnded()
                rewardedPostback?.let { postback ->
                    AdsGlobals.ioScope.launch {
                        RewardedPostbackSender(postback.toParams(placementId)).send()
                    }
                }
            }
            // A full-screen video gets only onVideoEnded, and no postback is sent for it.
            AdUnitTypeFullScreenVideo -> (callbacks as? FullScreenVideoCallbacks)?.onVideoEnded()
            else -> {}
        }
    }

    /**
     * A close callback is sent from here only when fromBack is true.
     */
    override fun closeAd(fromBack: Boolean) {
        if (fromBack) {
            when (adUnitType) {
                AdUnitTypeRewarded -> (callbacks as? RewardedAdCallbacks)?.onAdClosed()
                AdUnitTypeFullScreenVideo -> (callbacks as? FullScreenVideoCallbacks)?.onAdClosed()
                else -> {}
            }
        }
        // Switch back to the opposite of the orientation the ad requested
        if (currentOrientation.isNotEmpty()) {
            // Trace: after setOrientation("landscape"), closing requests "portrait"; any other
            // stored value requests "", which unlocks orientation.
            setOrientation(
                when (currentOrientation) {
                    "portrait" -> "landscape"
                    "landscape" -> "portrait"
                    else -> ""
                }
            )
        }
        // finish runs from the web view's message queue; when adView is null, no finish is posted.
        adView?.post {
            finish()
            // overridePendingTransition(0, 0) drops the exit animation.
            overridePendingTransition(0, 0)
        }
    }
}
