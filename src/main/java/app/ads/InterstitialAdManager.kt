/*
 * Holds interstitial targeting settings and drives three flows: loading ads, fetching an eCPM, and
 * showing a loaded ad. The setters fill private fields that loadAdsInternal and getECPMInternal
 * pass to AdsGlobals.loader. Load results reach the caller through LoadCallbackBridge, and eCPM
 * results through the onECPMLoaded field, which EcpmCallbackBridge reads and then clears.
 * showAdInternal checks a cache timestamp and loader readiness, then hands the callbacks and a
 * fresh token through global holders to InterstitialAdActivity. Only getECPMInternal rejects an
 * empty placement id.
 */
package app.ads

import android.content.Context
import android.content.Intent
import app.adtype.AdUnitTypeInterstitial
import app.ads2.AdsGlobals
import app.ads2.AppnextAdLoader
import app.ecpm.EcpmCallback
import app.prefs.PrefsCache
import app.rewarded.SdkTokenHolder
import com.appnext.adunits.interstitial.InterstitialAdActivity
import com.appnext.adunits.interstitial.InterstitialAdCallbacks
import com.appnext.adunits.interstitial.InterstitialLoadCallback
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.OnECPMLoaded
import sdk.debug.AppLogger
import java.util.UUID

abstract class InterstitialAdManager {

    private var placementId: String = ""

    private var postback: String = ""

    private var category: String = ""

    private var lockCat: String = ""

    private var sp: String = ""

    internal var onECPMLoaded: OnECPMLoaded? = null

    /**
     * One bridge is created per manager and reused by every eCPM request, so all requests share
     * the single onECPMLoaded slot.
     */
    private var internalEcpmCallback: EcpmCallback? = EcpmCallbackBridge(this)

    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    open fun setPostBack(postback: String) {
        this.postback = postback
    }

    open fun setCategories(category: String) {
        this.category = category
    }

    open fun setSpecificCategories(lockCat: String) {
        this.lockCat = lockCat
    }

    open fun setSearchByPackage(packageName: String) {
        sp = packageName
    }

    fun showAdInternal(context: Context, interstitialAdCallbacks: InterstitialAdCallbacks) {
        val model = InterstitialAdModel(placementId = placementId)
        val repository = AppnextSDK.getInstance().sdkRepository
        // The last-call key combines ad unit type and placement id, but the cache-time key below
        // uses only the ad unit type.
        val lastAppsCall = (repository.dataSource as PrefsCache).cachePrefs
            .getLong("lastAppsCall-${model.adUnitType}${model.placementId}", 0L)
        // With the default of 10,800,000 ms (3 hours), a last call 2 hours ago passes. A missing
        // timestamp reads as 0, so the difference equals the current epoch time, and the check
        // fails with INTERSTITIAL_NOT_LOADED.
        val cacheTime = (repository.dataSource as PrefsCache).cachePrefs
            .getLong("cached_apps_time${model.adUnitType}", 10800000L)
        // Cached apps are only usable while still within the cache time
        val validApps = System.currentTimeMillis() - lastAppsCall < cacheTime
        if (!validApps) {
            interstitialAdCallbacks.onAdError(AppnextError.INTERSTITIAL_NOT_LOADED)
            return
        }
        if (!AppnextAdLoader.isInterstitialReady(placementId)) {
            interstitialAdCallbacks.onAdError(AppnextError.NO_ADS)
            return
        }
        // The callbacks travel through a global holder rather than the intent. The same random
        // token is stored in SdkTokenHolder and also put in the intent extras.
        InterstitialCallbackHolder.callbacks = interstitialAdCallbacks
        val token = UUID.randomUUID().toString()
        SdkTokenHolder.token = token
        val intent = Intent(context.applicationContext, InterstitialAdActivity::class.java)
            .apply {
                putExtra("extra_placement_id", placementId)
                putExtra("sdk_token", token)
                // The activity is started from the application context, which is not an Activity,
                // so FLAG_ACTIVITY_NEW_TASK is required.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        context.applicationContext.startActivity(intent)
    }

    /**
     * JvmOverloads gives Java callers overloads that omit the trailing parameters that have
     * defaults.
     */
    @JvmOverloads
    internal fun loadAdsInternal(
        context: Context,
        callback: InterstitialLoadCallback? = null,
        searchKeyWord: String = "",
    ) {
        // Failures, including initialization errors, reach callback as INTERNAL_ERROR. The caller
        // hears results only through callback.
        try {
            AppLogger.reset()
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError("NATIVE_ADS", "SDK not Initialized initializing")
                AppnextSDK.getInstance().initialize(context.applicationContext)
            }
            AppLogger.recordEvent("loadAds")
            // Outcomes arrive later on LoadCallbackBridge, which passes only the loaded and
            // load-error events to callback.
            AdsGlobals.loader.loadByAdUnit(
                context = context.applicationContext,
                placementId = placementId,
                postback = postback,
                listener = LoadCallbackBridge(callback),
                adUnit = AdUnitTypeInterstitial,
                adCallback = null,
                category = category,
                lockCat = lockCat,
                sp = sp,
                sk = searchKeyWord,
            )
        } catch (_: Throwable) {
            callback?.onInterstitialLoadError(AppnextError.INTERNAL_ERROR)
        }
    }

    @JvmOverloads
    internal fun getECPMInternal(
        context: Context,
        onECPMLoaded: OnECPMLoaded,
        searchKeyword: String = "",
    ) {
        try {
            // The check runs before the field is set, so a rejected request leaves any earlier
            // pending callback in place.
            if (placementId.isEmpty()) {
                onECPMLoaded.error(AppnextError.MISSING_PLACEMENT_ID)
                return
            }
            // A second call before the first result arrives replaces this field, so the earlier
            // callback is never answered.
            this.onECPMLoaded = onECPMLoaded
            AdsGlobals.loader.loadByAdUnitCallback(
                context = context.applicationContext,
                placementId = placementId,
                adUnit = AdUnitTypeInterstitial,
                listener = internalEcpmCallback,
                category = category,
                lockCat = lockCat,
                sp = sp,
                sk = searchKeyword,
            )
        } catch (_: Throwable) {
            // This uses the parameter, not the field, so this call's callback hears the error even
            // if the field was replaced; the field itself stays set.
            onECPMLoaded.error(AppnextError.INTERNAL_ERROR)
        }
    }
}
