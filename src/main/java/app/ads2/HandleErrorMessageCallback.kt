/*
 * Passes a server-side error carried in a Result on to the ad callbacks. The error is converted
 * with toAppnextError, then sent to an AdLoadListener callback and to the eCPM listener.
 */
package app.ads2

import android.util.Log
import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.domain.model.networkmodels.Result
import app.gender.core.AdListener
import app.gender.core.toAppnextError
import sdk.debug.DebugInspector
import listeners.AdLoadListener
import app.ecpm.EcpmCallback

internal suspend inline fun handleErrorMessageCallback(
    result: Result<String?>,
    callback: AdListener?,
    listener: EcpmCallback?,
) {
    try {
        // If the result has no errorObject, or its error is null, neither callback is called and
        // no report is sent.
        result.errorObject?.error?.let { error ->
            if (callback is AdLoadListener) {
                callback.onAdsLoadedError(error.toAppnextError())
                if (DebugInspector.debugEnabled) {
                    Log.i(
                        "AppnextSDK-Inspector",
                        "[CALLBACK] onAdsLoadedError code=${error.toAppnextError()}",
                    )
                }
            }
            // The listener is called whatever the callback's type, including when the callback is
            // null.
            listener?.onError(error.toAppnextError())
        }
    } catch (e: Throwable) {
        // A throw from the conversion or from either callback is caught here and turned into a
        // crash report instead of propagating.
        CrashReporter.sendReport(
            report =
                CrashReport(
                    apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                    exception = e.message.toString(),
                )
        )
    }
}
