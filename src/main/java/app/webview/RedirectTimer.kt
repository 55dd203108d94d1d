/*
 * Counts down the redirect timeout in one-second ticks that only log progress, and when it runs
 * out opens the store details page for the CustomWebView's packageName, read at the moment the
 * timer finishes.
 */
package app.webview

import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import sdk.debug.AppLogger

class RedirectTimer(millisInFuture: Long, val webView: CustomWebView) : CountDownTimer(millisInFuture, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        AppLogger.logDebug("CustomWebView", "Time spent redirecting: $millisUntilFinished")
    }

    override fun onFinish() {
        val storeUrl = "market://details?id=" + webView.packageName
        val context = webView.context

        // Construct the intent to launch the Play Store
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // Required when starting from a non-activity context

        try {
            // Start the activity
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // A missing store app or a failed start is only logged, so the timeout never crashes
            // the host.
            AppLogger.logError("WebAppInterface", "Error: " + e.message)
        }
    }
}
