/*
 * Reports that a load returned no ads, using the NO_ADS error code.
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

internal suspend inline fun handleNoAdsCallback(callback: AdListener?, listener: EcpmCallback?) {
    // Only an AdLoadListener callback gets onAdsLoadedError. The listener is told about NO_ADS
    // in every case, as the connection-error handler does.
    try {
        if (callback is AdLoadListener) {
            callback.onAdsLoadedError(AppnextError.NO_ADS)
            if (DebugInspector.debugEnabled) {
                // The inspector log line is written only when debugging is enabled.
                Log.i("AppnextSDK-Inspector", "[CALLBACK] onAdsLoadedError code=${AppnextError.NO_ADS}")
            }
        }
        listener?.onError(AppnextError.NO_ADS)
    } catch (e: Throwable) {
        // A throw from either callback is caught and sent as a crash report instead of reaching
        // the caller. A null message becomes "null".
        CrashReporter.sendReport(
            report =
                CrashReport(
                    apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                    exception = e.message.toString(),
                )
        )
    }
}
