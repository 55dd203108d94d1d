/*
 * Delivers a successful load by picking one app from the loaded list with
 * AppnextAdLoader.selectApp. A wider callback on a suggested apps placement gets that app's eCPM
 * wrapped in an EcpmDataContainer. If that path throws, the callback gets INTERNAL_ERROR instead
 * and a crash report is sent. In every other case, an AdCallbacks callback gets a plain success
 * signal and the eCPM listener receives the selected app itself.
 */
package app.ads2

import android.util.Log
import ads.repository.CrashReporter
import app.adtype.AdType
import app.adtype.AdUnitTypeSuggestedApps
import app.adtype.AdUnitTypeSuggestedAppsBanner
import app.gender.core.AdListener
import app.gender.core.AdModel
import app.obbefen.EcpmDataContainer
import com.appnext.core.AppnextError
import com.appnext.nexdk.callbacks.AdCallbacks
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderLoaderCallbacks
import netutils.toEcpm
import sdk.debug.AppLogger
import sdk.debug.DebugInspector
import app.ecpm.EcpmCallback

internal suspend inline fun handleLoadedAppsCallback(
    adUnitType: AdType,
    callback: AdListener?,
    apps: List<LightApp>,
    adModel: AdModel,
    listener: EcpmCallback?,
) {
    // Only a wider callback on a suggested apps or suggested apps banner placement gets an eCPM
    // container. Every other case takes the plain branch below.
    if ((adUnitType == AdUnitTypeSuggestedApps || adUnitType == AdUnitTypeSuggestedAppsBanner) &&
        callback is AppnextSuggestedAppsWiderLoaderCallbacks
    ) {
        try {
            // Both selectApp and toEcpm run inside the try, so an exception from either turns into
            // INTERNAL_ERROR on the same callback.
            val selectedApp = AppnextAdLoader.selectApp(apps, adModel)
            val ecpm = selectedApp.toEcpm()
            AppLogger.logDebug(
                "SDKRepo",
                "Using app ${selectedApp.androidPackage} with eCPM = $ecpm"
            )
            // The eCPM listener is not notified on this branch, on success or on error.
            callback.onAdsLoadedSuccessfully(EcpmDataContainer(ecpm))
            if (DebugInspector.debugEnabled) {
                Log.i("AppnextSDK-Inspector", "[CALLBACK] onAdsLoadedSuccessfully")
            }
        } catch (e: Exception) {
            callback.onAdsLoadedError(AppnextError.INTERNAL_ERROR)
            if (DebugInspector.debugEnabled) {
                Log.i("AppnextSDK-Inspector", "[CALLBACK] onAdsLoadedError code=${AppnextError.INTERNAL_ERROR}")
            }
            // Unlike the other handlers, a null message is sent here as "Unknown error" rather
            // than "null".
            CrashReporter.sendReport(
                report =
                    CrashReport(
                        apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                        exception = e.message ?: "Unknown error",
                    )
            )
        }
    } else {
        (callback as? AdCallbacks)
            ?.onAdsLoadedSuccessfully()
        if (DebugInspector.debugEnabled) {
            Log.i("AppnextSDK-Inspector", "[CALLBACK] onAdsLoadedSuccessfully")
        }
        // Here the app is chosen only after success has been signalled, and outside any try, so an
        // exception from selectApp reaches the caller.
        val selectedApp = AppnextAdLoader.selectApp(apps, adModel)
        listener?.onLoaded(selectedApp)
    }
}
