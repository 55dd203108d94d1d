/*
 * Keeps the targeting settings for one rewarded placement and uses them in three flows: loading
 * ads through AdsGlobals.loader, requesting an eCPM through the same loader, and showing a loaded
 * ad in RewardedAdActivity. The setters only store values, and each flow reads them when it runs,
 * so they must be called before loadAdsInternal, getECPMInternal or showAdInternal. Showing hands
 * the caller's callbacks and a fresh token to the shared holders PendingRewardCallbacks and
 * SdkTokenHolder. eCPM results are routed to internalEcpmCallback, an EcpmCallbackAdapter built
 * around this instance, while the caller's OnECPMLoaded is kept in onECPMLoaded.
 */
package app.rewarded

import android.content.Context
import android.content.Intent
import app.ads2.AdsGlobals
import app.ads2.AppnextAdLoader
import app.adtype.AdUnitTypeRewarded
import app.ecpm.EcpmCallback
import app.gender.core.AdListener
import app.prefs.PrefsCache
import com.appnext.adunits.rewardedads.RewardedAdActivity
import com.appnext.adunits.rewardedads.RewardedAdCallbacks
import com.appnext.adunits.rewardedads.RewardedAdLoadCallback
import com.appnext.adunits.rewardedads.RewardedPostback
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.callbacks.OnECPMLoaded
import sdk.debug.AppLogger
import java.util.UUID

abstract class RewardedAdBase : AdListener {

    /**
     * Empty until setPlacementId runs; getECPMInternal refuses an empty value with
     * MISSING_PLACEMENT_ID, but loading and showing pass it on unchecked.
     */
    private var placementId: String = ""
    private var postback: String = ""
    private var category: String = ""
    private var lockCat: String = ""
    private var sp: String = ""
    private var rewardedPostback: RewardedPostback? = null

    /**
     * Set only by getECPMInternal after the placement check passes, so a later request replaces an
     * earlier one; clearECPMCallback sets it back to null.
     */
    internal var onECPMLoaded: OnECPMLoaded? = null
    private var internalEcpmCallback: EcpmCallback? = EcpmCallbackAdapter(this)

    internal fun clearECPMCallback() {
        onECPMLoaded = null
    }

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

    open fun setRewardedPostback(rewardedPostback: RewardedPostback) {
        this.rewardedPostback = rewardedPostback
    }

    fun showAdInternal(context: Context, rewardedAdCallbacks: RewardedAdCallbacks) {

        val ad = RewardedAdModel(placementId, AdUnitTypeRewarded)

        // The ads count as loaded only while the last apps call is younger than the cached apps time
        val prefsCache = AppnextSDK.getInstance().sdkRepository.dataSource as PrefsCache
        // A placement that was never loaded reads 0 here, so delta becomes the whole current epoch
        // time.
        val lastCall = prefsCache.cachePrefs.getLong("lastAppsCall-" + ad.adUnitType + ad.placementId, 0L)
        val cacheTime = prefsCache.cachePrefs.getLong("cached_apps_time" + ad.adUnitType, 10800000L)
        val delta = System.currentTimeMillis() - lastCall

        // For example, with the default cacheTime of 10800000 and lastCall 1000 ms before now,
        // delta is 1000 and the show goes on; once 10800000 ms or more have passed it fails with
        // REWARDED_NOT_LOADED.
        if (delta >= cacheTime) {
            rewardedAdCallbacks.onAdError(AppnextError.REWARDED_NOT_LOADED)
            return
        }

        // Fresh timing alone is not enough: the loader must also report the placement ready,
        // otherwise the caller gets NO_ADS.
        if (!AppnextAdLoader.isRewardedReady(placementId)) {
            rewardedAdCallbacks.onAdError(AppnextError.NO_ADS)
            return
        }

        // The callbacks sit in a shared holder rather than in the intent, so a second show
        // overwrites the first show's callbacks.
        PendingRewardCallbacks.rewardedAdCallbacks = rewardedAdCallbacks
        val token = UUID.randomUUID().toString()
        // The same token goes into SdkTokenHolder and the intent's sdk_token extra, and each show
        // makes a new one.
        SdkTokenHolder.token = token
        val appContext = context.applicationContext
        val intent = Intent(appContext, RewardedAdActivity::class.java).apply {
            putExtra("extra_placement_id", placementId)
            putExtra("extra_transaction_id", rewardedPostback)
            putExtra("extra_ad_unit_type", AdUnitTypeRewarded.toString())
            putExtra("sdk_token", token)
            // Needed because the activity is started from the application context rather than an
            // Activity, which Android otherwise rejects.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        appContext.startActivity(intent)
    }

    @JvmOverloads
    internal fun loadAdsInternal(context: Context, callback: RewardedAdLoadCallback? = null, searchKeyWord: String = "") {

        // Any failure while loading reaches callback as INTERNAL_ERROR
        runCatching {

            AppLogger.reset()

            val sdk = AppnextSDK.getInstance()

            // The SDK is initialized on demand with the application context when a load comes
            // before initialization.
            if (!sdk.isInitialized()) {
                AppLogger.logError("NATIVE_ADS", "SDK not Initialized initializing")
                sdk.initialize(context.applicationContext)
            }
            AppLogger.recordEvent("loadAds")
            // Only exceptions thrown during this call reach the onFailure branch; results that
            // arrive later go through RewardedLoadCallbackAdapter, which wraps the possibly null
            // callback.
            AdsGlobals.loader.loadByAdUnit(
                context = context.applicationContext,
                placementId = placementId,
                postback = postback,
                listener = RewardedLoadCallbackAdapter(callback),
                adUnit = AdUnitTypeRewarded,
                adCallback = null,
                category = category,
                lockCat = lockCat,
                sp = sp,
                sk = searchKeyWord
            )

        }.onFailure { callback?.onRewardedAdLoadError(AppnextError.INTERNAL_ERROR) }
    }

    @JvmOverloads
    internal fun getECPMInternal(context: Context, onECPMLoaded: OnECPMLoaded, searchKeyword: String = "") {

        // Any failure while requesting the eCPM reaches onECPMLoaded as INTERNAL_ERROR
        runCatching {

            // Because runCatching is inline, this return leaves getECPMInternal itself, so no
            // request is made and onECPMLoaded keeps its old value.
            if (placementId.isEmpty()) {
                onECPMLoaded.error(AppnextError.MISSING_PLACEMENT_ID)
                return
            }

            this.onECPMLoaded = onECPMLoaded

            // Results go to internalEcpmCallback, not directly to the caller's OnECPMLoaded.
            AdsGlobals.loader.loadByAdUnitCallback(
                context = context.applicationContext,
                placementId = placementId,
                adUnit = AdUnitTypeRewarded,
                listener = this.internalEcpmCallback,
                category = category,
                lockCat = lockCat,
                sp = sp,
                sk = searchKeyword
            )

        }.onFailure { onECPMLoaded.error(AppnextError.INTERNAL_ERROR) }
    }
}
