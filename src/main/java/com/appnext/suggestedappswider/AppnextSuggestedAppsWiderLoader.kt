/*
 * Starts a suggested-apps ad load. It makes sure the SDK is initialized, resets the debug log and
 * hands the request to the shared ad loader. Any throwable is caught and never rethrown: the
 * caller's error callback gets INTERNAL_ERROR, and a crash report is sent in the background.
 */
package com.appnext.suggestedappswider

import android.content.Context
import androidx.annotation.Keep
import ads.repository.CrashReporter
import app.ads2.AdsGlobals
import app.adtype.AdUnitTypeSuggestedApps
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import sdk.debug.AppLogger

@Keep
class AppnextSuggestedAppsWiderLoader {

    companion object {


        @JvmStatic
        @Keep
        fun loadAds(
            context: Context,
            placementId: String,
            postback: String?,
            suggestedAppsWiderLoaderCallbacks: AppnextSuggestedAppsWiderLoaderCallbacks?
        ) {
            try {
                // If the SDK is not yet initialized, it is initialized here with the application
                // context, and an error is logged first.
                if (!AppnextSDK.getInstance().isInitialized()) {
                    AppLogger.logError("Appnext", "SDK not Initilized loadAds")
                    AppnextSDK.getInstance().initialize(context.applicationContext)
                }
                // The log is reset before "loadAds" is recorded, so the recorded events start from
                // this call.
                AppLogger.reset()
                AppLogger.recordEvent("loadAds")
                // The application context is passed rather than the caller's context, and a null
                // postback becomes an empty string.
                AdsGlobals.loader.loadByAdUnit(
                    context.applicationContext,
                    placementId,
                    postback ?: "",
                    suggestedAppsWiderLoaderCallbacks,
                    AdUnitTypeSuggestedApps,
                    null,
                    "",
                    "",
                    "",
                    ""
                )

            } catch (t: Throwable) {
                // Any failure is reported off the main thread and to the caller's error callback,
                // never rethrown.
                suggestedAppsWiderLoaderCallbacks?.onAdsLoadedError(AppnextError.INTERNAL_ERROR)
                // The error callback has already run on the caller's thread, and the report goes
                // out on the IO dispatcher. A throwable with no message is reported as "null".
                GlobalScope.launch(Dispatchers.IO) {
                    CrashReporter.sendReport(
                        CrashReport(
                            apiCall = "AppnextSuggestedAppsWiderLoader_loadAds",
                            exception = t.message.toString(),
                        )
                    )
                }
            }

        }
    }

}
