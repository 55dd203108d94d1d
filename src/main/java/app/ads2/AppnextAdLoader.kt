/*
 * Loads Appnext ad units after checking that the SDK is initialized and, for eight view-based unit
 * types, that the WebView major version is above 80. It then hands the work to a coroutine on
 * AdsGlobals.ioScope, so callers return at once. Companion helpers report whether a unit is ready
 * by asking the SDK repository whether apps are cached for a placement. They also parse and filter
 * a JSON apps response into the list callers show. App rotation reads a counter per placement and
 * ad unit from the shared web cache preferences, under the repository's lock. Caught failures
 * become error callbacks, crash reports or log lines instead of being thrown.
 */
package app.ads2

import android.content.Context
import android.util.Log
import app.adtype.AdType
import app.adtype.AdUnitTypeRewarded
import app.adtype.AdUnitTypeSuggestedApps
import app.adtype.AdUnitTypeFullScreenVideo
import app.adtype.AdUnitTypeMediumRectangle
import app.adtype.AdUnitTypeInterstitial
import app.adtype.AdUnitTypeDefault
import app.adtype.AdUnitTypeSmallBanner
import app.adtype.AdUnitTypeLargeBanner
import app.adtype.AdUnitTypeSuggestedAppsBanner
import app.adtype.AdUnitTypeNativeAds
import banner.AdCallback
import app.prefs.PrefsCache
import listeners.AdLoadListener
import app.ecpm.EcpmCallback
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.domain.model.LightApp
import com.appnext.nexdk.domain.model.LightAppResponse
import app.gender.core.AdListener
import app.gender.core.AdModel
import sdk.debug.AppLogger
import sdk.debug.DebugInspector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.rewarded.RewardedAdModel
import ads.FullScreenVideoAdModel
import app.ads.InterstitialAdModel
import netutils.getWebViewMajorVersion
import org.json.JSONArray
import ads.repository.CrashReporter
import app.usecase.FilterLightApps

/**
 * Handles loading logic for Appnext ad units.
 */
class AppnextAdLoader {

    companion object {
        /**
         * Picks the app at the index cached for this placement and ad unit.
         */
        fun selectApp(
            apps: List<LightApp>,
            ad: AdModel
        ): LightApp {
            // getNextApp is private to the class, but the companion may still call it; going
            // through the single AdsGlobals.loader instance keeps every caller on the same loader.
            return AdsGlobals.loader.getNextApp(apps, ad)
        }

        /**
         * Builds a throwaway model that carries only the placement ID and unit type, with empty
         * strings for the other fields, and asks the repository whether apps are already cached
         * for it; any exception reads as not ready.
         */
        fun isFullScreenVideoReady(placementId: String): Boolean {
            try{
                return AppnextSDK.getInstance().sdkRepository.hasCachedApps(
                    FullScreenVideoAdModel(placementId,AdUnitTypeFullScreenVideo,"","", "", "")
                )
            }catch(_: Exception){
                return false
            }
        }

        fun isInterstitialReady(placementId: String): Boolean {
            try {
                // Same check against the interstitial cache; any exception returns false.
                return AppnextSDK.getInstance().sdkRepository.hasCachedApps(
                    InterstitialAdModel(placementId,AdUnitTypeInterstitial,"","", "", "")
                )
            }catch (_: Exception){
                return false
            }
        }

        /**
         * Rewarded version of the two checks above, using RewardedAdModel with the same empty
         * fields.
         */
        fun isRewardedReady(placementId: String): Boolean {
            try{
                return AppnextSDK.getInstance().sdkRepository.hasCachedApps(
                    RewardedAdModel(placementId,AdUnitTypeRewarded,"","","", "")
                )
            }catch(_: Exception){
                return false
            }
        }

        /**
         * Parses the apps response and filters it; optionally saves the filtered
         * packages and reports them when BNS is enabled.
         */
        fun getFilteredAds(
            context: Context,
            adUnit: AdType,
            placementId: String,
            apps: String,
            reportFilteredBns: Boolean
        ): List<LightApp> {
            try {
                // Checked first so the repository and its parser are not touched before the SDK is
                // ready; callers then get an empty list rather than an error.
                if (!AppnextSDK.getInstance().isInitialized()) {
                    AppLogger.logError("Appnext", "SDK not Initilized getFilteredAds")
                    return emptyList()
                }
                // A malformed response does not abort the call: it becomes an empty list that
                // still goes through the filter.
                val appsObject: List<LightApp> =  try {
                    AppnextSDK.getInstance().sdkRepository.jsonParser.fromJsonObject(apps, LightAppResponse::class.java).apps
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    emptyList()
                }
                val filter = FilterLightApps(appsObject, context)
                // filterApps yields two lists: the first is what callers receive, and the second
                // holds the apps set aside, which are used only for the saving and reporting
                // below.
                val result : Pair<List<LightApp>, List<LightApp>> = filter.filterApps() as Pair<List<LightApp>, List<LightApp>>
                val allApps = result.first
                val filteredApps = result.second
                if (!reportFilteredBns) {
                    return allApps
                }else {
                    // The set-aside apps are stored as a JSON array of package names, such as
                    // ["a.b","c.d"], keyed by ad unit and placement. This happens before the BNS
                    // flag is checked, so they are saved even when reporting is off.
                    val filteredPackages = filteredApps.map { app -> app.androidPackage }
                    val jsonArray = JSONArray(filteredPackages).toString()
                    (AppnextSDK.getInstance().sdkRepository.dataSource as PrefsCache).saveFilteredApps(jsonArray, adUnit, placementId)
                    if (AppnextSDK.getInstance().sdkRepository.bnsEnabled) {
                        // Reporting runs in the background so the list returns without waiting for
                        // it; every branch of this flag check returns the same allApps.
                        AdsGlobals.ioScope.launch(Dispatchers.IO) {
                            reportFilteredApps(placementId, adUnit, context, filteredApps)
                        }
                        return allApps
                    } else {
                        AppLogger.logDebug("Appnext","BNS is disabled")
                        return allApps
                    }
                }
            } catch (t: Throwable) {
                // Any throwable, including a failed cast of the result pair or of the data source
                // to PrefsCache, is sent as a crash report from a background coroutine, and the
                // caller gets an empty list.
                GlobalScope.launch(Dispatchers.IO) {
                    val report = CrashReport(
                        apiCall = "NexDKAdapter_getFilteredAds",
                        exception = t.localizedMessage.toString()
                    )
                    CrashReporter.sendReport(report)
                }
                return emptyList()
            }
        }
    }

    fun loadByAdUnit(
        context: Context,
        placementId: String,
        postback: String,
        listener: AdListener?,
        adUnit: AdType,
        adCallback: AdCallback?,
        category: String,
        lockCat: String,
        sp: String,
        sk: String,
    ) {
        // Without initialization only an AdLoadListener hears about it, with SDK_NOT_INIT; any
        // other listener type, and adCallback, gets no callback and the call just returns.
        if (!AppnextSDK.getInstance().isInitialized()) {
            when (listener) {
                is AdLoadListener -> {
                    val code = AppnextError.SDK_NOT_INIT
                    listener.onAdsLoadedError(code)
                    val msg = "onAdsLoadedError code=$code"
                    val callbackMessage = "[CALLBACK] $msg"
                    if (DebugInspector.debugEnabled) {
                        Log.i("AppnextSDK-Inspector", callbackMessage)
                    }
                }
            }
            AppLogger.logError("Appnext", "SDK not Initilized loadByAdUnit")
            return
        }
        try {
            when (adUnit) {
                // Only these eight types need a WebView. A major version of 80 or lower rejects
                // the load with NO_ADS, so 80 is refused and 81 passes; default and suggested-apps
                // units skip the check.
                AdUnitTypeLargeBanner, AdUnitTypeNativeAds, AdUnitTypeInterstitial, AdUnitTypeFullScreenVideo, AdUnitTypeRewarded, AdUnitTypeSuggestedAppsBanner, AdUnitTypeMediumRectangle, AdUnitTypeSmallBanner -> {
                    val webViewMajorVersion = getWebViewMajorVersion(context)
                    if(webViewMajorVersion<=80){
                        when (listener) {
                            is AdLoadListener -> {
                                listener.onAdsLoadedError(AppnextError.NO_ADS)
                                AppLogger.logError("Appnext", "Webview version ($webViewMajorVersion) is lower then supported")
                            }
                        }
                        return
                    }
                }
                AdUnitTypeDefault -> {}
                AdUnitTypeSuggestedApps -> {}
            }
            // handleAdUnit only launches a coroutine, so this try catches failures in the checks
            // above and in launching, not errors raised later inside the loading work.
            handleAdUnit(listener, placementId, context, postback, adUnit, adCallback, category = category, lockCat = lockCat, sp = sp, sk = sk)
        } catch (t: Throwable) {
            // Crash reports go out on the shared IO scope, whose SupervisorJob keeps one failed
            // report from cancelling other work on that scope.
            AdsGlobals.ioScope.launch {
                val report = CrashReport(
                    apiCall = "NexDKAdapter_loadByAdUnit",
                    exception = t.localizedMessage.orEmpty()
                )
                CrashReporter.sendReport(report)
            }
        }
    }

    /**
     * Applies the same checks as loadByAdUnit for callers that want an EcpmCallback instead of an
     * AdListener. Errors arrive through onError, and there is no postback or adCallback. The init
     * check sits inside the try, so it cannot throw out of the call either.
     */
    fun loadByAdUnitCallback(
        context: Context,
        placementId: String,
        adUnit: AdType,
        listener: EcpmCallback?,
        category: String,
        lockCat: String,
        sp: String,
        sk: String,

        ) {
        try {
            if (!AppnextSDK.getInstance().isInitialized()) {
                val code = AppnextError.SDK_NOT_INIT
                listener?.onError(code)
                val msg = "onAdsLoadedError code=$code"
                val callbackMessage = "[CALLBACK] $msg"
                if (DebugInspector.debugEnabled) {
                    Log.i("AppnextSDK-Inspector", callbackMessage)
                }
                AppLogger.logError("Appnext", "SDK not Initilized loadByAdUnit")
                return
            }
            when (adUnit) {
                AdUnitTypeLargeBanner, AdUnitTypeNativeAds, AdUnitTypeInterstitial, AdUnitTypeFullScreenVideo, AdUnitTypeRewarded, AdUnitTypeSuggestedAppsBanner, AdUnitTypeMediumRectangle, AdUnitTypeSmallBanner -> {
                    val webViewMajorVersion = getWebViewMajorVersion(context)
                    if(webViewMajorVersion<=80){
                        if (listener != null) {
                            listener.onError(AppnextError.NO_ADS)
                            AppLogger.logError("Appnext", "Webview version ($webViewMajorVersion) is lower then supported")
                        }
                        return
                    }
                }
                AdUnitTypeDefault -> {}
                AdUnitTypeSuggestedApps -> {}
            }
            // Named arguments leave callback, postback and adCallback at their defaults, so the
            // launched work reports only through ecpmListener.
            handleAdUnit(placementId = placementId, context = context, adUnit = adUnit, ecpmListener = listener, category = category, lockCat = lockCat, sp = sp, sk = sk)
        } catch (t: Throwable) {
            // Exceptions here are only logged, with no crash report and no callback.
            AppLogger.logDebug("EX", "getECPM")
        }
    }

    /**
     * Launches loading of the ad unit on the shared IO scope.
     */
    fun handleAdUnit(
        callback: AdListener? = null,
        placementId : String,
        context: Context,
        postback: String = "",
        adUnit: AdType,
        adCallback: AdCallback? = null,
        ecpmListener: EcpmCallback? = null,
        category: String = "",
        lockCat : String = "",
        sp : String = "",
        sk : String = ""
    ) {
        // Returns as soon as the coroutine is launched; every listener passed in is forwarded
        // unchanged to handleSuggestedAppsAdUnit, which runs on the IO dispatcher.
        AppLogger.recordEvent("handleAdUnit")
        AdsGlobals.ioScope.launch {
            handleSuggestedAppsAdUnit(context, adUnit, placementId, category, lockCat, sp, sk, postback, adCallback, callback, ecpmListener)
        }
    }

    private fun getNextApp(apps: List<LightApp>, ad: AdModel): LightApp {
        // The counter key joins the placement ID and ad unit ID, so placement "p1" and auid "300"
        // give "p1_300".
        val key = "${ad.placementId}_${ad.auid}"
        val repository = AppnextSDK.getInstance().sdkRepository
        // Web cache value stored for this key, empty when missing or unreadable
        val cachedValue: String = synchronized(repository.webCacheLock) {
            try {
                AppLogger.logDebug("SDKRepo", "getWebCache key = $key")
                (repository.dataSource as PrefsCache).webCachePrefs.getString(key, "") ?: ""
            } catch (e: Throwable) {
                AppLogger.logDebug("SDKRepo", e.toString())
                ""
            }
        }
        // A missing or non-numeric value counts as 0, and an index at or past the end of the list
        // wraps to 0: with three apps, "1" picks apps[1], while "3" or "7" picks apps[0].
        var webServerCount = cachedValue.toIntOrNull() ?: 0
        if (webServerCount >= apps.size) {
            webServerCount = 0
        }
        return apps[webServerCount]
    }
}
