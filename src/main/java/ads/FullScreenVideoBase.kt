/*
 * Holds the targeting settings for full-screen video ads and turns them into three actions: a load
 * through AdsGlobals.loader, an ECPM request, and a show that starts RewardedAdActivity. A show
 * only succeeds after a load. It needs a stored apps-call time that is still inside the cache
 * window, and the loader must report a ready video for the placement. A show passes its callbacks
 * and a fresh token through shared holders. ECPM results come back through internalEcpmCallback,
 * which is built on this instance and can reach onECPMLoaded.
 */
package ads

import app.adtype.AdUnitTypeFullScreenVideo
import android.content.Context
import android.content.Intent
import com.appnext.adunits.fullscreenads.FullScreenVideoCallbacks
import com.appnext.adunits.fullscreenads.FullScreenVideoLoadCallback
import com.appnext.adunits.rewardedads.RewardedAdActivity
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.OnECPMLoaded
import sdk.debug.AppLogger
import app.ads2.AdsGlobals
import app.ads2.AppnextAdLoader
import app.rewarded.SdkTokenHolder
import app.prefs.PrefsCache
import java.io.Serializable
import java.util.UUID

/**
 * Targeting settings default to empty strings and are read when a load, an ECPM request or a show
 * starts.
 */
abstract class FullScreenVideoBase {

    /**
     * Used by shows, loads and ECPM requests. An empty value makes getECPMInternal fail with
     * MISSING_PLACEMENT_ID.
     */
    private var placementId = ""
    private var postback = ""
    private var category = ""
    private var lockCat = ""
    private var sp = ""
    /**
     * Holds the listener of the latest ECPM request. getECPMInternal replaces it and
     * clearECPMCallback drops it.
     */
    internal var onECPMLoaded: OnECPMLoaded? = null
    /**
     * Created once per instance and passed as the listener to every ECPM load.
     */
    private val internalEcpmCallback = EcpmCallbackAdapter(this)

    internal fun clearECPMCallback() {
        onECPMLoaded = null
    }

    /**
     * Setters only store values. Nothing is sent until the next show, load or ECPM request reads
     * them.
     */
    open fun setPlacementId(placementId: String) {
        this.placementId = placementId
    }

    /**
     * The postback is used only by loads. ECPM requests and shows never send it.
     */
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

    fun showAdInternal(
        context: Context,
        fullScreenVideoCallbacks: FullScreenVideoCallbacks) {

        // Only placementId goes into the model, so its type is the full-screen video default and
        // the cache keys below are built from that type.
        val ad = FullScreenVideoAdModel(placementId)
        val adUnitType = AdUnitTypeFullScreenVideo

        // The loaded apps are only usable while the last apps call is younger than the cache time
        val prefsCache = AppnextSDK.getInstance().sdkRepository.dataSource as PrefsCache
        // The key joins the type text and the placement with no separator, so each placement has
        // its own stored call time.
        val lastAppsCall = prefsCache.cachePrefs.getLong(
            "lastAppsCall-${ad.adUnitType}${ad.placementId}", 0L
        )
        // The cache time is stored per ad unit type only and is shared by every placement of that
        // type.
        val cachedAppsTime = prefsCache.cachePrefs.getLong(
            "cached_apps_time${ad.adUnitType}", 10800000L
        )

        // Example: the default cache time is 10800000 ms, which is 3 hours. A call made 2 hours
        // ago passes. With no stored call time the stored value is 0, so this check always fails.
        if (System.currentTimeMillis() - lastAppsCall >= cachedAppsTime) {
            fullScreenVideoCallbacks.onAdError(AppnextError.FULLSCREEN_NOT_LOADED)
            return
        }

        // This runs after the freshness check, so a stale cache reports FULLSCREEN_NOT_LOADED even
        // when a video is ready.
        if (!AppnextAdLoader.isFullScreenVideoReady(placementId)) {
            fullScreenVideoCallbacks.onAdError(AppnextError.NO_ADS)
            return
        }


        // The callbacks and a new token are stored before the activity starts. The same token goes
        // into the intent, so the stored token matches this launch. A later show replaces both.
        FullScreenCallbackHolder.callbacks = fullScreenVideoCallbacks
        val sdkToken = UUID.randomUUID().toString()
        SdkTokenHolder.token = sdkToken

        // This starts from the application context, which is not an activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        context.applicationContext.startActivity(
            Intent(context.applicationContext, RewardedAdActivity::class.java).apply {
                putExtra("extra_placement_id", placementId)
                // The cast picks the Serializable overload of putExtra; a bare null would be
                // ambiguous in Kotlin.
                putExtra("extra_transaction_id", null as Serializable?)
                // The activity receives the ad unit type only as its string form.
                putExtra("extra_ad_unit_type", adUnitType.toString())
                putExtra("sdk_token", sdkToken)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
    }

    @JvmOverloads
    internal fun loadAdsInternal(
        context: Context,
        callback: FullScreenVideoLoadCallback? = null,
        searchKeyWord: String = ""
    ) {
        // Anything thrown here is caught, and the load callback hears INTERNAL_ERROR.
        try {
            // Clears the logger before the new load's events are recorded.
            AppLogger.reset()
            // Initializes the SDK on demand with the application context, so a load can run before
            // any explicit setup.
            if (!AppnextSDK.getInstance().isInitialized()) {
                AppLogger.logError("NATIVE_ADS", "SDK not Initialized initializing")
                AppnextSDK.getInstance().initialize(context.applicationContext)
            }

            AppLogger.recordEvent("loadAds")

            // The caller's callback is always wrapped in AdCallbacksAdapter, even when it is null.
            // adCallback is null, so no completion callback is given.
            AdsGlobals.loader.loadByAdUnit(
                context.applicationContext,
                placementId = placementId,
                postback = postback,
                listener = AdCallbacksAdapter(callback),
                adUnit = AdUnitTypeFullScreenVideo,
                adCallback = null,
                category = category,
                lockCat = lockCat,
                sp = sp,
                sk = searchKeyWord
            )


        } catch (t: Throwable) {
            // With a null callback the failure goes unreported.
            callback?.onFullScreenVideoLoadError(AppnextError.INTERNAL_ERROR)
        }
    }

    /**
     * JvmOverloads gives Java callers versions without the default parameters.
     */
    @JvmOverloads
    internal fun getECPMInternal(
        context: Context,
        onECPMLoaded: OnECPMLoaded,
        searchKeyword: String = ""
    ) {
        try {

            // This check comes before the listener is stored, so a rejected request leaves any
            // earlier listener in place.
            if (placementId.isEmpty()) {
                onECPMLoaded.error(AppnextError.MISSING_PLACEMENT_ID)
                return
            }
            // A second request replaces the listener, so the earlier listener gets no result.
            this.onECPMLoaded = onECPMLoaded

            // The loader gets the shared internalEcpmCallback, not the caller's listener. No
            // postback is passed.
            AdsGlobals.loader.loadByAdUnitCallback(
                context.applicationContext,
                placementId,
                adUnit = AdUnitTypeFullScreenVideo,
                listener = internalEcpmCallback,
                category = category,
                lockCat = lockCat,
                sp = sp,
                sk = searchKeyword
            )
        } catch (t: Throwable) {
            // The listener is reported through the argument. If the throw came after the
            // assignment, it also stays stored in onECPMLoaded.
            onECPMLoaded.error(AppnextError.INTERNAL_ERROR)
        }

    }
}
