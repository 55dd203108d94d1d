/*
 * Reports a connection failure on both callback channels. An AdLoadListener callback gets
 * onAdsLoadedError with CONNECTION_ERROR, which is logged when the debug inspector is on. The eCPM
 * listener gets onError with the same code.
 */
package app.ads2

import android.util.Log
import ads.repository.CrashReporter
import com.appnext.core.AppnextError
import com.appnext.nexdk.data.network.reports.model.CrashReport
import app.gender.core.AdListener
import sdk.debug.DebugInspector
import listeners.AdLoadListener
import app.ecpm.EcpmCallback

internal suspend inline fun handleConnectionErrorCallback(callback: AdListener?, listener: EcpmCallback?) {
    try {
        if (callback is AdLoadListener) {
            callback.onAdsLoadedError(AppnextError.CONNECTION_ERROR)
            if (DebugInspector.debugEnabled) {
                Log.i(
                    "AppnextSDK-Inspector",
                    "[CALLBACK] onAdsLoadedError code=${AppnextError.CONNECTION_ERROR}",
                )
            }
        }
        // This runs even when the callback is null or is not an AdLoadListener.
        listener?.onError(AppnextError.CONNECTION_ERROR)
    } catch (e: Throwable) {
        // Anything thrown by either callback is caught and becomes a crash report, so the caller
        // never sees it. A null message is sent as the text "null".
        CrashReporter.sendReport(
            report =
                CrashReport(
                    apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                    exception = e.message.toString(),
                )
        )
    }
}
