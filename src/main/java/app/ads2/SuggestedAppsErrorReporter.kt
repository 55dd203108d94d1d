/*
 * Tells a load's listeners that no ads are available: an AdLoadListener gets onAdsLoadedError with
 * NO_ADS, logged when debug inspection is on, and an EcpmCallback gets onError with the same code.
 */
package app.ads2

import android.util.Log
import ads.repository.CrashReporter
import app.gender.core.AdListener
import com.appnext.core.AppnextError
import com.appnext.nexdk.data.network.reports.model.CrashReport
import sdk.debug.DebugInspector
import listeners.AdLoadListener
import app.ecpm.EcpmCallback

suspend fun reportSuggestedAppsError(
    callback: AdListener?,
    listener: EcpmCallback?
) {
    try {
        // Only an AdLoadListener gets onAdsLoadedError; listener is told in every case.
        val code = AppnextError.NO_ADS
        when (callback) {
            is AdLoadListener -> {
                callback.onAdsLoadedError(code)
                val callbackMessage = "[CALLBACK] onAdsLoadedError code=$code"
                if (DebugInspector.debugEnabled) {
                    Log.i("AppnextSDK-Inspector", callbackMessage)
                }
            }
        }
        listener?.onError(code)
    } catch (t: Throwable) {
        // A throw from either callback is not passed on; it becomes a crash report sent from
        // inside this suspend function.
        val report = CrashReport(
            apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
            exception = t.message.toString()
        )
        CrashReporter.sendReport(report)
    }
}
