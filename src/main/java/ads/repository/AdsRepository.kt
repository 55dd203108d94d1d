/*
 * Manages the ad data behind an SDK ad unit: it serves app lists from a time-limited preference
 * cache or fetches them over the network, and it persists the server config. It also sends
 * analytics events, crash reports and BNS reports, and handles impression and click tracking for
 * native ads. Config saved by saveConfig sets the in-memory bnsEnabled and uniqueRequestEnabled
 * flags and the cache lifetime that later loadApps and hasCachedApps calls read. Web-cache writes
 * and BNS URL bookkeeping each go through their own lock. Crash reports launched after failures
 * run on the repository's own scope or on GlobalScope, so callers never wait on them.
 */
package ads.repository

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import app.prefs.AdStorageContract
import app.prefs.PrefsCache

import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.model.AnalyticsEvent
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestAppsConfigResponse
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo
import com.appnext.nexdk.data.network.reports.model.CrashReport
import com.appnext.nexdk.domain.model.NativeAppCacheResponse
import com.appnext.nexdk.domain.model.NativeAppResponse
import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.adtype.AdType
import app.adtype.AdUnitTypeNativeAds
import app.analytics.payload.toPayload
import app.ads2.AppnextAdLoader
import app.api.ApiHolder
import app.gender.core.AdModel
import app.http.NetworkClient
import app.http.NetworkError
import app.http.NetworkSuccess
import app.http.RequestBuilder
import app.http.RetryPolicy
import app.json.JsonParser
import app.update.SdkVersionManager
import app.webview2.WebAppInterface
import netutils.createHeaders
import sdk.debug.AppLogger
import sdk.debug.DebugInspector

internal class AdsRepository(
    val context: Context,
    dataSource: PrefsCache,
    webAppInterface: WebAppInterface,
    private val baseApi: ApiHolder,
) {

    /**
     * Stored as the AdStorageContract view of the PrefsCache passed in, so every read and write
     * below goes through that contract.
     */
    val dataSource: AdStorageContract = dataSource
    /**
     * Scope for fire-and-forget crash reports. SupervisorJob keeps one failed report from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val storage = SdkVersionManager(context)
    /**
     * Set by loadApps to the last ad it was asked to load, before any cache or network work
     * begins.
     */
    var currentAd: AdModel? = null
    val jsonParser: JsonParser = JsonParser
    /**
     * Defaults to true until saveConfig copies the server value in.
     */
    var bnsEnabled = true
    /**
     * Defaults to false. When it is false, sendBns never records sent URLs, and containsUrl and
     * storeUrl pass the flag on to the data source.
     */
    var uniqueRequestEnabled = false
    /**
     * Guards setWebCache and clearWebCache so web-cache writes and clears on different threads are
     * serialized.
     */
    val webCacheLock = Any()
    /**
     * Guards containsUrl and storeUrl, so each check of the URL cache and each store is done under
     * the same lock.
     */
    val bnsLock = Any()

    /**
     * Fetches apps for the ad over the network, turning any non-cancellation failure into a NO_ADS
     * error result instead of throwing.
     */
    suspend fun fetchFromNetwork(
        ad: AdModel,
        lastCallTime: Long,
        cachedAppsTime: Long,
    ): Result<String?> {
        AppLogger.logDebug(
            "APPS DATA",
            "Getting data from network",
        )
        AppLogger.recordEvent("before getGenData")

        AppLogger.recordEvent("before getOffers Api")
        AppLogger.logInfo("fetch apps", "ad = $ad")
        return try {
            // Clears the web cache entry keyed by placementId and auid joined by an underscore,
            // such as "p1_a7", before fetching, so stale web data is not mixed with the new
            // response.
            clearWebCache(ad.placementId + "_" + ad.auid)
            withContext(Dispatchers.IO) {
                FetchApps(this@AdsRepository, ad, lastCallTime, cachedAppsTime)()
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates to the caller.
            if (error is CancellationException) throw error
            AppLogger.recordEvent("getOffers Api crash ${error.message}")
            // The crash report runs on the repository scope, so returning the error result does
            // not wait for the report.
            scope.launch { ReportFetchAppsCrash(error)() }
            val result = Result<String?>()
            result.errorObject = ErrorMessage(AppnextError.NO_ADS.errorMessage)
            result
        }
    }

    /**
     * Returns the cached app JSON only while the cache window is open and the stored string is
     * non-empty; otherwise it returns null so the caller goes to the network.
     */
    fun getResultFromCache(lastCallTime: Long, cacheTime: Long, ad: AdModel): Result<String?>? {
        // Example: with a last call 10 minutes ago and cacheTime at 30 minutes (1,800,000 ms),
        // 600,000 < 1,800,000, so the cache is read; at 40 minutes the window is closed and null
        // is returned.
        if (System.currentTimeMillis() - lastCallTime < cacheTime) {
            AppLogger.recordEvent("getResultFromCache before get string")
            val res = dataSource.getApps(ad.adUnitType, ad.placementId)
            AppLogger.recordEvent("getResultFromCache after get string")

            if (!res.isNullOrEmpty()) {
                AppLogger.logInfo(
                    "Caching",
                    " Returned apps for placementId:" + ad.placementId + " auid:" + ad.adUnitType + " from cache" +
                        " passed: " + (
                        (System.currentTimeMillis() - lastCallTime) / 60 / 1000
                        ) + " min " +
                        " threshold: " + (cacheTime / 60 / 1000) + " min",
                )
                // A cache hit is reported with code 200, so callers treat it like a network
                // success.
                return Result<String?>(res, null, 200)
            }
        }
        AppLogger.logInfo(
            "Caching",
            " No apps found in cache for placementId:" + ad.placementId,
        )
        return null
    }

    fun clearWebCache(key: String) {
        synchronized(webCacheLock) {
            AppLogger.logDebug("SDKRepo", "clearWebCache for :" + key)
            try {
                dataSource.clearWebCacheForUid(key)
            } catch (e: Throwable) {
                AppLogger.logDebug(
                    "WebInterface",
                    e.toString(),
                )
            }
        }
    }

    /**
     * Opens only https URLs. Any other scheme, including a null scheme, returns silently without
     * starting an activity.
     */
    fun openInBrowser(urlString: String) {
        try {
            AppLogger.logInfo("CLICK", "openInBrowser + -> $urlString")

            val uri = Uri.parse(urlString)
            // Only allow HTTPS for browser opens.
            if (uri.scheme?.lowercase() != "https") {
                return
            }

            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            AppLogger.logError(
                "CLICK",
                "Error opening URL in browser: ${e.message}",
            )
            GlobalScope.launch(Dispatchers.IO) { ReportOpenInBrowserCrash(e)() }
        }
    }

    /**
     * Uses the same time window as loadApps but skips the signature check. It returns true only if
     * getFilteredAds keeps at least one app from the cached JSON.
     */
    fun hasCachedApps(ad: AdModel): Boolean {
        val lastCallTime = dataSource.getLastAppsCallTime(ad)
        val cacheTime = dataSource.getCachedAppsDataTime(ad)
        val appsResult = getResultFromCache(lastCallTime, cacheTime, ad)
        return appsResult?.successObject?.let { json ->
            AppnextAdLoader.getFilteredAds(context, ad.adUnitType, ad.placementId, json, false).isNotEmpty()
        } ?: false
    }

    /**
     * Tries the cache first, but only when matchesSignature accepts the params stored for this ad
     * unit and placement. Otherwise, or on a cache miss, it fetches from the network.
     */
    suspend fun loadApps(ad: AdModel): Result<String?> {
        currentAd = ad
        val lastCallTime = dataSource.getLastAppsCallTime(ad)
        val cachedAppsTime = dataSource.getCachedAppsDataTime(ad)

        val params = dataSource.getParams(ad.adUnitType, ad.placementId)

        if (ad.matchesSignature(params)) {
            val appsResult = getResultFromCache(lastCallTime, cachedAppsTime, ad)
            if (appsResult != null) {
                return appsResult
            }
        }

        return fetchFromNetwork(ad, lastCallTime, cachedAppsTime)
    }

    /**
     * Records the time of the last apps call for this ad, which restarts the cache window checked
     * by getResultFromCache.
     */
    fun saveResponseCache(ad: AdModel) {
        AppLogger.logDebug(
            "CACHE",
            "saving response cache for ad = " + ad.placementId + " type = " + ad.adUnitType,
        )
        dataSource.saveLastAppsCall(ad)
    }

    /**
     * Persists cache time, update info and shared config from a server response. Any exception is
     * swallowed, leaving whatever was saved before it.
     */
    fun saveConfig(config: SuggestAppsConfigResponse, adUnitType: AdType) {
        try {
            // Minutes are converted to milliseconds with Long literals, so the product is a Long:
            // 30 minutes becomes 1,800,000 ms.
            val cacheTime = config.adsCachingTimeMinutes * 60L * 1000L
            dataSource.saveAppsTime(adUnitType, cacheTime)

            val updateInfo = config.updateInfo
            val updateInfoJson = jsonParser.toJson(updateInfo)
            dataSource.saveUpdateInfo(updateInfoJson)

            val dataToPersist =
                com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestedAppsConfigSharedData(
                    configWebViewTimeout = config.webViewTimeout.toLong(),
                    configUrlAppProtection = config.urlAppProtection,
                    configReportAnalytics = config.shouldReportAnalytics,
                    dlEnable = config.dlEnable,
                    scoreRefreshTimeMin = config.scoreRefreshTimeMin,
                    nCluster = config.nCluster,
                    dlUrl = config.dlUrl,
                    bsnEnabled = config.bnsEnabled,
                    uniqueRequestEnabled = config.uniqueRequestEnabled,
                )
            val dataToPersistJson = jsonParser.toJson(dataToPersist)
            // The in-memory flags change only after both toJson calls succeed, and before the
            // shared data is written.
            bnsEnabled = config.bnsEnabled
            uniqueRequestEnabled = config.uniqueRequestEnabled
            dataSource.saveSharedData(dataToPersistJson)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts one analytics event as form fields with a single attempt. Success gives a true result
     * with code 200; a network error gives INTERNAL_ERROR with code -1.
     */
    suspend fun sendAnalyticsEvent(analyticsEvent: AnalyticsEvent): Result<Boolean?> =
        try {
            val client = NetworkClient("https://sdk-backend.example", RequestBuilder())
            val payload = analyticsEvent.toPayload(context)
            val queryParams = mapOf(
                "pid" to payload.pid,
                "events" to payload.events,
                "did" to payload.did,
                "time" to payload.time,
                "answer" to payload.answer,
                "action" to payload.action,
                "tid" to payload.tid,
                "operator" to payload.operator_,
                "osid" to payload.osid,
                "brand" to payload.brand,
                "model" to payload.model,
                "v_code" to payload.v_code,
                "is_test" to payload.is_test,
                "session_id" to payload.session_id,
                "failure_reason" to payload.failure_reason,
                "event_counter" to payload.event_counter,
                "vid" to payload.vid,
                "zid" to payload.zid,
                "auid" to payload.auid,
                "layoutId" to payload.layoutId,
                "tidModule" to payload.tidModule,
                "placementId" to payload.placementId,
            )

            val result = client.post(
                path = "/adminservice.asmx/analytics",
                headers = createHeaders(context),
                form = queryParams,
                body = null,
                policy = RetryPolicy.SINGLE_ATTEMPT,
            )

            when (result) {
                is NetworkSuccess -> {
                    AppLogger.logDebug(
                        "SDK Analytics",
                        "Sending event = $payload",
                    )
                    Result<Boolean?>(true, null, 200, true)
                }

                is NetworkError -> {
                    AppLogger.logError(
                        "SDK Analytics",
                        "Sending event network error",
                    )
                    Result<Boolean?>(
                        null,
                        ErrorMessage(AppnextError.INTERNAL_ERROR.errorMessage),
                        -1,
                    )
                }

                else -> throw NoWhenBranchMatchedException()
            }
        } catch (t: Throwable) {
            // Failures while building or sending the request are reported in the background, and
            // the message goes into the returned result.
            scope.launch { ReportAnalyticsCrash(t)() }
            val e = Result<Boolean?>()
            e.errorObject = ErrorMessage(t.localizedMessage)
            e
        }

    /**
     * Sends a crash report and returns true only on NetworkSuccess. Any throwable, including from
     * the GAID lookup chain outside the inner try, yields false.
     */
    suspend fun sendCrashReport(report: CrashReport): Boolean =
        try {
            val gaid = try {
                // Uses the GAID the SDK instance already holds and looks it up only when that is
                // null; a failure there falls back to a fixed value.
                AppnextSDK.getInstance().gaid ?: AppnextSDK.getInstance().getGAID(context)
            } catch (e: Throwable) {
                "00000000-0000-0000-0000-000000000000"
            }
            report.dId = gaid
            report.sdkVersion = "3.0.0.17"
            AppLogger.logError(
                "sendCrashReport",
                report.toString(),
            )

            val client = NetworkClient("https://sdk-backend.example/", RequestBuilder())

            val result = client.post(
                path = "AdminService.asmx/ex",
                headers = createHeaders(context),
                form = mapOf("data" to report),
                body = null,
                policy = RetryPolicy.SINGLE_ATTEMPT,
            )

            when (result) {
                is NetworkSuccess -> true
                is NetworkError -> false
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }

    fun getPostback(adUnitType: AdType, placementId: String): String =
        dataSource.getPostback(adUnitType, placementId)

    /**
     * Reads the persisted shared config, returning a default instance when nothing is stored or
     * when parsing fails.
     */
    fun getSharedConfig(): com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestedAppsConfigSharedData {
        val sharedData = dataSource.getSharedData()
        return if (sharedData.isEmpty()) {
            com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestedAppsConfigSharedData()
        } else {
            try {
                jsonParser.fromJsonObject(
                    sharedData,
                    com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestedAppsConfigSharedData::class.java,
                )
            } catch (e: Exception) {
                e.printStackTrace()
                com.appnext.nexdk.data.network.adunits.suggestedappswider.models.SuggestedAppsConfigSharedData()
            }
        }
    }

    fun getBaseApi(): ApiHolder = baseApi

    /**
     * Writes a web-cache value under webCacheLock. Storage errors are only logged, so callers
     * cannot tell whether the write succeeded.
     */
    fun setWebCache(key: String, value: String) {
        synchronized(webCacheLock) {
            AppLogger.logDebug(
                "SDKRepo",
                "setWebCache key = " + key + " value = " + value,
            )
            try {
                dataSource.saveWebValue(key, value)
            } catch (e: Throwable) {
                AppLogger.logDebug(
                    "WebInterface",
                    e.toString(),
                )
            }
        }
    }

    /**
     * Sends the impression pixel for the cached native app whose bannerId matches. It does nothing
     * if the cache is empty, fails to parse, or has no match.
     */
    fun sendImpression(bannerId: String, placementId: String) {
        // Debug logging
        if (DebugInspector.debugEnabled) {
            Log.i("AppnextSDK-Inspector", "[NATIVE] sendImpression")
        }

        val adType = AdUnitTypeNativeAds
        val json = dataSource.getApps(adType, placementId)
        val filteredApps = try {
            val response = jsonParser.fromJsonObject(json, NativeAppCacheResponse::class.java)
            val appsFiltered = response.apps

            if (appsFiltered.isEmpty()) {
                // An empty app list returns from sendImpression itself, not just from the try
                // expression.
                return
            }
            appsFiltered
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }

        val targetApp = filteredApps.firstOrNull { it.bannerId == bannerId }

        if (targetApp != null) {
            val postback = getPostback(adType, placementId)
            // Every "q=" gets the postback inserted after it, and every "layout=" becomes
            // "layout=native": "x?q=&layout=" with postback 42 becomes "x?q=42&layout=native". A
            // value already present is kept after the postback, so "q=abc" becomes "q=42abc".
            val impressionUrl = targetApp.pixelImp
                .replace("q=", "q=$postback")
                .replace("layout=", "layout=native")

            AppLogger.logDebug(
                "TEST",
                "send impression for app = $targetApp",
            )
            val repository = AppnextSDK.getInstance().sdkRepository
            // The request key is the placement id, the ad type's placement id and "_get" joined by
            // underscores. The same key form is used by sendClick.
            val requestKey = placementId + "_" + adType.getPlacementId() + "_get"
            // The GET runs on GlobalScope, so sendImpression returns before the request completes.
            GlobalScope.launch(Dispatchers.IO) {
                SendGetRequestAction(repository, requestKey, impressionUrl)
                    .execute()
            }
        }
    }

    /**
     * Handles a click on a cached native app, routing by campaignGoal. "new" with a market URL
     * sends the tracking request and opens the store link; the other routes are described at the
     * browser fallback.
     */
    fun sendClick(bannerId: String, placementId: String) {
        // Debug logging
        if (DebugInspector.debugEnabled) {
            Log.i("AppnextSDK-Inspector", "[NATIVE] sendClick")
        }

        val adType = AdUnitTypeNativeAds
        val json = dataSource.getApps(adType, placementId)
        val filteredApps = try {
            val response = jsonParser.fromJsonObject(json, NativeAppCacheResponse::class.java)
            val appsFiltered = response.apps
            if (appsFiltered.isEmpty()) {
                // As in sendImpression, an empty list ends sendClick entirely.
                return
            }
            appsFiltered
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }

        val targetApp = filteredApps.firstOrNull { it.bannerId == bannerId }

        if (targetApp != null) {
            val postback = getPostback(adType, placementId)
            // Every occurrence of "q=" gets the postback appended. For example "...&q=&layout="
            // with postback 123 becomes "...&q=123&layout=native" once the layout replace runs.
            val clickUrl = targetApp.urlApp.replace("q=", "q=$postback")
            AppLogger.logDebug(
                "TEST",
                "send click for app = $targetApp",
            )
            val webViewTrackingUrl = clickUrl.replace("layout=", "layout=native")
            // campaignGoal is trimmed before comparison, so " new " matches "new". The comparison
            // is case-sensitive.
            val campaignGoal = targetApp.campaignGoal.trim()
            if (campaignGoal == "new") {
                if (targetApp.market_url.isNotEmpty()) {
                    val repository = AppnextSDK.getInstance().sdkRepository
                    val requestKey = placementId + "_" + adType.getPlacementId() + "_get"
                    // The tracking GET is launched before the store link is checked, so it is sent
                    // even if the link is later rejected or Play services are missing.
                    GlobalScope.launch(Dispatchers.IO) {
                        SendGetRequestAction(repository, requestKey, webViewTrackingUrl)
                            .execute()
                    }
                    val deepLink = targetApp.market_url
                    try {
                        AppLogger.logInfo(
                            "CLICK",
                            "openDeepLink + -> $deepLink",
                        )

                        val url = Uri.parse(deepLink)

                        // Security check for URL scheme
                        if (url.scheme?.lowercase() !in setOf("https", "market")) {
                            return
                        }

                        val googleApiAvailability = GoogleApiAvailability.getInstance()
                        // The store intent is started only when Google Play services report
                        // SUCCESS; otherwise the click just logs.
                        if (googleApiAvailability.isGooglePlayServicesAvailable(context) ==
                            ConnectionResult.SUCCESS
                        ) {
                            val intent =
                                Intent(Intent.ACTION_VIEW, url).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            context.startActivity(intent)
                        } else {
                            AppLogger.logDebug(
                                "CLICK",
                                "no google services on device",
                            )
                        }
                    } catch (e: Exception) {
                        AppLogger.logError(
                            "CLICK",
                            "Error: " + e.message,
                        )
                        GlobalScope.launch(Dispatchers.IO) { ReportOpenStoreCrash(e)() }
                    }
                    // Returning here keeps a "new" campaign with a market URL from also opening
                    // the browser.
                    return
                }
            } else if (campaignGoal != "existing") {
                // Any goal other than "new" or "existing" ends the click with nothing opened.
                return
            }
            // "existing" campaigns, and "new" ones without a market link, open in the browser
            openInBrowser(webViewTrackingUrl)
        }
    }

    /**
     * Checks, under bnsLock, whether the URL is already recorded under the given key, passing
     * uniqueRequestEnabled through to the data source.
     */
    fun containsUrl(key: String, url: String): Boolean =
        synchronized(bnsLock) {
            dataSource.containsUrl(key, url, uniqueRequestEnabled)
        }

    /**
     * Records the URL under the key while holding bnsLock, the same lock containsUrl uses.
     */
    fun storeUrl(key: String, url: String) {
        synchronized(bnsLock) {
            dataSource.addUrlToCache(key, url, uniqueRequestEnabled)
        }
    }

    /**
     * Returns the persisted update info, or a default UpdateInfo when none is stored or parsing
     * fails.
     */
    fun getUpdateInfo(): UpdateInfo {
        val json = dataSource.getUpdateInfo()
        return if (json.isNotEmpty()) {
            try {
                jsonParser.fromJsonObject(json, UpdateInfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                UpdateInfo()
            }
        } else {
            UpdateInfo()
        }
    }

    /**
     * Reports BNS bids for an aid. It returns false for an empty bid list, a network error or any
     * exception, and true on success or when the URL was already sent.
     */
    suspend fun sendBns(aid: String, bids: ArrayList<String>, filename: String): Boolean {
        return try {
            if (bids.isEmpty()) return false
            // Bids are comma-joined: ["a", "b"] becomes "a,b".
            val bns = bids.joinToString(",")
            val client = NetworkClient("https://sdk-backend.example/", RequestBuilder())
            val queryParams = mapOf("aid" to aid, "bids" to bns)

            // The full URL is built from the same params as the request, so it serves as the dedup
            // key stored under filename.
            val url = client.requestBuilder.buildUrl(
                client.baseUrl,
                "AdminService.asmx/bns",
                queryParams,
            )

            // containsUrl only checks whether this url is already recorded under filename. A hit
            // returns true without sending, so a repeat counts as success to the caller.
            if (containsUrl(filename, url)) {
                AppLogger.logDebug(
                    "TEST",
                    "BNS sent already , don't send again " + url,
                )
                return true
            }

            val result = client.getWithQuery(
                path = "AdminService.asmx/bns",
                headers = createHeaders(context),
                params = queryParams,
                policy = RetryPolicy.SINGLE_ATTEMPT,
            )

            when (result) {
                is NetworkSuccess -> {
                    // Sent URLs are recorded only when uniqueRequestEnabled is on, so with it off
                    // every call sends again.
                    if (uniqueRequestEnabled) {
                        storeUrl(filename, url)
                    }
                    true
                }
                is NetworkError -> false
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            scope.launch { ReportBnsCrash(t)() }
            false
        }
    }

    /**
     * Parses the cached native apps with NativeAppResponse, unlike the NativeAppCacheResponse used
     * for clicks and impressions. It returns an empty list when parsing fails.
     */
    fun getNativeApps(placementId: String): List<*> {
        val adType = AdUnitTypeNativeAds
        val json = dataSource.getApps(adType, placementId)
        return try {
            jsonParser.fromJsonObject(json, NativeAppResponse::class.java).apps
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList<Any?>()
        }
    }
}
