/*
 * Runs one suggested-apps load for an ad unit and turns the outcome into listener callbacks. The
 * steps are: check connectivity and SDK readiness, build the ad model for the unit type, fetch
 * apps through the SDK repository, save the parsed config, filter the apps, persist per-unit state
 * in PrefsCache, then report success. Each early exit dispatches exactly one error-style callback
 * on Dispatchers.Main, and that callback runs before the mutex is released. Exceptions that escape
 * the steps are reported to CrashReporter rather than thrown to the caller.
 */
package app.ads2

import android.content.Context
import app.adtype.AdType
import app.adtype.AdUnitTypeSuggestedApps
import app.adtype.AdUnitTypeRewarded
import app.adtype.AdUnitTypeFullScreenVideo
import app.adtype.AdUnitTypeMediumRectangle
import app.adtype.AdUnitTypeInterstitial
import app.adtype.AdUnitTypeDefault
import app.adtype.AdUnitTypeSmallBanner
import app.adtype.AdUnitTypeLargeBanner
import app.adtype.AdUnitTypeSuggestedAppsBanner
import app.adtype.AdUnitTypeNativeAds
import app.gender.core.AdListener
import app.gender.core.AdModel
import app.prefs.PrefsCache
import app.obbefen.AdUnitModel
import banner.AdCallback
import banner.BannerAdModel
import ads.FullScreenVideoAdModel
import app.ads.InterstitialAdModel
import app.banner.SuggestedBannerAdModel
import app.rewarded.RewardedAdModel
import ads.repository.CrashReporter
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.AppsConfigHolder
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.suggestedappswider.AppnextSuggestedAppsWiderView
import app.ecpm.EcpmCallback
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import listeners.AdLoadListener
import netutils.isInternetAvailable
import sdk.debug.AppLogger
import sdk.debug.DebugInspector

/**
 * Loads suggested apps for the given ad unit while holding the shared mutex,
 * stores the returned config, postback, params and apps, and hands the filtered
 * apps to the callbacks on the main thread.
 *
 * @param context       context used for the connectivity check and app filtering.
 * @param adUnitType    type of the ad unit.
 * @param adPlacementId Appnext placement id.
 * @param postback      postback stored for the ad unit; cleared when empty.
 * @param adCallback    notified once the apps were stored, if set.
 * @return              `Unit`; any thrown error is reported via [CrashReporter].
 */
suspend fun handleSuggestedAppsAdUnit(
        context: Context,
        adUnitType: AdType,
        adPlacementId: String,
        category: String,
        lockCat: String,
        sp: String,
        sk: String,
        postback: String,
        adCallback: AdCallback?,
        callback: AdListener?,
        ecpmListener: EcpmCallback?
) {
    // The whole load, including the Main-thread callbacks, runs while AdsGlobals.mutex is held, so
    // concurrent loads run one at a time. The kotlinx Mutex is not reentrant, so anything run
    // under it must not call back into this function and wait for it.
    AdsGlobals.mutex.withLock {
        // return@runCatching ends only this block, so the lock is still released; a thrown
        // exception goes to onFailure below.
        runCatching {
            // Without connectivity the SDK is never queried, and handleConnectionErrorCallback is notified on Main.
            if (!isInternetAvailable(context)) {
                withContext(Dispatchers.Main) { handleConnectionErrorCallback(callback, ecpmListener) }
                return@runCatching
            }

            AppLogger.recordEvent("before getConfig")
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError("Appnext", "SDK not Initilized handleAdUnit2")
                // This plain return leaves handleSuggestedAppsAdUnit itself, not just runCatching,
                // because both lambdas are inline. withLock still releases the mutex once the
                // callbacks have heard SDK_NOT_INIT.
                withContext(Dispatchers.Main) {
                    (callback as? AdLoadListener)?.onAdsLoadedError(AppnextError.SDK_NOT_INIT)
                    ecpmListener?.onError(AppnextError.SDK_NOT_INIT)
                }
                return
            }
            AppLogger.recordEvent("after getConfig")

            // Types that use category, lockCat, sp and sk get a model built from them.
            // AdUnitTypeSuggestedApps and AdUnitTypeDefault get an AdUnitModel built from only the
            // placement id and type.
            val adModel: AdModel =
                when (adUnitType) {
                    AdUnitTypeSuggestedApps -> {
                        // This writes a field shared by every caller, and only for this unit type,
                        // before its model is built.
                        AppnextSuggestedAppsWiderView.placementId = adPlacementId
                        AdUnitModel(adPlacementId, adUnitType)
                    }
                    AdUnitTypeMediumRectangle,
                    AdUnitTypeSmallBanner,
                    AdUnitTypeLargeBanner -> BannerAdModel(adPlacementId, adUnitType, category, lockCat, sp, sk)
                    // Native ads reuse the same banner model class as the three banner sizes
                    // above.
                    AdUnitTypeNativeAds ->
                        BannerAdModel(adPlacementId, adUnitType, category, lockCat, sp, sk)
                    AdUnitTypeDefault -> AdUnitModel(adPlacementId, adUnitType)
                    AdUnitTypeSuggestedAppsBanner ->
                        SuggestedBannerAdModel(adPlacementId, adUnitType, category, lockCat, sp, sk)
                    AdUnitTypeInterstitial ->
                        InterstitialAdModel(adPlacementId, adUnitType, category, lockCat, sp, sk)
                    AdUnitTypeRewarded ->
                        RewardedAdModel(adPlacementId, adUnitType, category, lockCat, sp, sk)
                    AdUnitTypeFullScreenVideo ->
                        FullScreenVideoAdModel(adPlacementId, adUnitType, category, lockCat, sp, sk)
                }

            // The returned holder carries either errorObject or successObject, plus isFromNetwork,
            // which later decides whether apps are persisted.
            val adsDataHolder =
                    AppnextSDK.getInstance().sdkRepository.loadApps(adModel)
            AppLogger.recordEvent("after fetchApps")

            // An error from the repository is handled before any parsing, so nothing is saved for
            // this unit on that path.
            if (adsDataHolder.errorObject != null) {
                withContext(Dispatchers.Main) {
                    handleErrorMessageCallback(adsDataHolder, callback, ecpmListener)
                }
                return@runCatching
            }

            // A successObject that is not a String makes this cast throw, which ends in the
            // onFailure report.
            val successObject = adsDataHolder.successObject as String?

            // Strip a leading byte order mark before trimming
            val apps: String? =
                    if (successObject != null && successObject.startsWith("\uFEFF")) successObject.substring(1).trim()
                    else successObject?.trim()
            // Logging is wrapped separately, so a failure here cannot abort the load; its result
            // is discarded.
            runCatching {
                val source = if (adsDataHolder.isFromNetwork) "NETWORK" else "CACHE"
                AppLogger.uploadLog("APP_RESPONSE", "source = ${source} response = $apps")
                DebugInspector.logAdLoad(
                        adUnit = adUnitType.toString(),
                        placementId = adPlacementId,
                        data = "data from ${source}"
                )
            }

            if (apps == null || apps.isEmpty()) {
                withContext(Dispatchers.Main) { handleNoAdsCallback(callback, ecpmListener) }
                return@runCatching
            }

            // A config that cannot be parsed is only reported, and filtering still proceeds with
            // the raw apps string.
            try {
                val appsConfigHolder =
                        AdsGlobals.jsonParser.fromJsonObject(apps, AppsConfigHolder::class.java)
                AppnextSDK.getInstance()
                        .sdkRepository
                        .saveConfig(appsConfigHolder.config, adModel.adUnitType)
            } catch (e: Exception) {
                // The report uses "Unknown error" when the exception has no message.
                CrashReporter.sendReport(
                        CrashReport(
                                apiCall = "NexDKAdapter_handleSuggestedAppsAdUnit",
                                exception = e.message ?: "Unknown error",
                        ),
                )
            }

            val appsData = AppnextAdLoader.getFilteredAds(context, adUnitType, adPlacementId, apps, true)
            AppLogger.recordEvent("after filtered apps")

            // An empty list after filtering leads to reportSuggestedAppsError rather than the
            // no-ads callback.
            if (appsData.isEmpty()) {
                withContext(Dispatchers.Main) { reportSuggestedAppsError(callback, ecpmListener) }
                return@runCatching
            }

            // The three PrefsCache casts below throw if the repository's dataSource is another
            // type, and that ends the load through onFailure.
            if (!postback.isEmpty()) {
                // Encode the postback unless it is already URL-encoded
                val encodedPostback =
                        try {
                            // A postback made only of whitespace, such as "  ", is not empty, so
                            // this branch saves "" instead of clearing the postback.
                            if (!postback.isBlank()) {
                                val trimmed = postback.trim()
                                // Example: "a b" decodes to itself and is saved as "a+b". "a%20b"
                                // decodes to "a b", differs, and is kept as is. "a+b" also decodes
                                // to "a b" and is kept. Input like "%zz" makes decode throw, so ""
                                // is saved.
                                if (trimmed == URLDecoder.decode(trimmed, "UTF-8")) URLEncoder.encode(trimmed, "UTF-8")
                                else trimmed
                            } else ""
                        } catch (e: Exception) {
                            ""
                        }
                (AppnextSDK.getInstance()
                        .sdkRepository
                        .dataSource as PrefsCache)
                        .savePostback(encodedPostback, adUnitType, adPlacementId)
                AppLogger.logDebug("TEST", "postback = $encodedPostback")
            } else {
                (AppnextSDK.getInstance()
                        .sdkRepository
                        .dataSource as PrefsCache)
                        .clearPostback(adUnitType, adPlacementId)
            }

            // The model's validity decides whether its signature is stored or any earlier one is
            // cleared for this type and placement.
            if (adModel.isValid()) {
                (AppnextSDK.getInstance()
                        .sdkRepository
                        .dataSource as PrefsCache)
                        .saveParams(adModel.signature, adUnitType, adPlacementId)
            } else {
                (AppnextSDK.getInstance()
                        .sdkRepository
                        .dataSource as PrefsCache)
                        .clearParams(adUnitType, adPlacementId)
            }

            // Cached responses are not written back; only network results store the trimmed apps
            // string and refresh the response cache.
            if (adsDataHolder.isFromNetwork) {
                (AppnextSDK.getInstance()
                        .sdkRepository
                        .dataSource as PrefsCache)
                        .saveApps(apps, adUnitType, adPlacementId)
                AppLogger.recordEvent("after saveApps")
                AppnextSDK.getInstance().sdkRepository.saveResponseCache(adModel)
            }

            // onReady runs on the calling coroutine's dispatcher, not Main, and before the
            // listener callbacks.
            adCallback?.onReady()

            withContext(Dispatchers.Main) {
                // The listener receives the filtered list and the model, not the raw apps string.
                handleLoadedAppsCallback(adUnitType, callback, appsData, adModel, ecpmListener)
            }
        }
                .onFailure {
                    // it.message.toString() yields "null" for an exception without a message.
                    CrashReporter.sendReport(
                            CrashReport(
                                    apiCall = "handleSuggestedAppsAdUnit",
                                    exception = it.message.toString(),
                            ),
                    )
                }
    }
}
