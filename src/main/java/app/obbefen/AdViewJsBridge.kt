/*
 * Exposes ad-view events to page script as @JavascriptInterface methods. Each method only posts a
 * task, so the user's callbacks run in the order the calls arrived. Clicks and impressions also
 * log an inspector line, and error text is turned into an error object.
 */
package app.obbefen

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import app.gender.core.ErrorLookup
import com.appnext.nexdk.callbacks.AdViewCallbacks
import sdk.debug.DebugInspector

/**
 * Page script calls these methods on the WebView's bridge thread, not the main thread. They
 * forward to the user's callbacks on the main thread.
 */
class AdViewJsBridge(private val userCallbacks: AdViewCallbacks) {

    /**
     * Bound to the main looper explicitly, so the bridge can be built on any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onAdClicked(packageName: String) {
        mainHandler.post {
            userCallbacks.onAdClicked(packageName)
            // The debug flag is read when the posted task runs, not when script calls in.
            if (DebugInspector.debugEnabled) {
                Log.i("AppnextSDK-Inspector", "[CALLBACK] onAdClicked")
            }
        }
    }

    @JavascriptInterface
    fun onViewLoadedSuccessfully() {
        mainHandler.post { userCallbacks.onViewLoadedSuccessfully() }
    }

    @JavascriptInterface
    fun onAdImpressionReceived(packageName: String) {
        mainHandler.post {
            userCallbacks.onAdImpressionReceived(packageName)
            if (DebugInspector.debugEnabled) {
                Log.i("AppnextSDK-Inspector", "[CALLBACK] onAdImpressionReceived")
            }
        }
    }

    @JavascriptInterface
    fun onViewError(error: String) {
        // ErrorLookup.fromMessage maps the raw script text before the callback sees it.
        mainHandler.post { userCallbacks.onViewError(ErrorLookup.fromMessage(error)) }
    }
}
