/*
 * Reads and writes are split by ad unit type and placement id wherever both are taken, so two
 * placements of one type keep separate apps, postbacks and params. Call times and cache lifetimes
 * are looked up by the whole AdModel instead.
 */
package app.prefs

import app.adtype.AdType
import app.gender.core.AdModel

/**
 * The local store the repository works against. Apps, postbacks, params and the event counter
 * live in the SDK prefs; call times, cache lifetimes, update info and shared config in the cache
 * prefs; web values and sent URLs in the web cache.
 */
interface AdStorageContract {

    fun saveApps(apps: String, adUnitType: AdType, placementId: String)

    fun savePostback(postback: String, adUnitType: AdType, placementId: String)

    fun saveFilteredApps(apps: String, adUnitType: AdType, placementId: String)

    fun saveEventCounter(eventCount: Int)

    fun saveParams(params: String, adUnitType: AdType, placementId: String)

    /**
     * Keyed by ad unit type alone, so every placement of that type shares this time.
     */
    fun saveAppsTime(adUnitType: AdType, timeInMillis: Long)

    fun saveUpdateInfo(updateInfoString: String)

    fun saveSharedData(sharedDataString: String)

    fun saveWebValue(key: String, value: String)

    /**
     * Records a call for this model, which getLastAppsCallTime reads back.
     */
    fun saveLastAppsCall(ad: AdModel)

    fun getApps(adUnitType: AdType, placementId: String): String

    fun getUserConsent(): Boolean

    /** Time of the last apps call for this ad, 0 when none was saved. */
    fun getLastAppsCallTime(ad: AdModel): Long

    /** How long cached apps of this ad's type stay valid, in milliseconds. */
    fun getCachedAppsDataTime(ad: AdModel): Long

    fun getParams(adUnitType: AdType, placementId: String): String

    fun getPostback(adUnitType: AdType, placementId: String): String

    fun getSharedData(): String

    fun getUpdateInfo(): String

    fun setUserConsent(userConsent: Boolean): Boolean

    fun clearForNewSdk()

    fun clearPostback(adUnitType: AdType, placementId: String)

    fun clearParams(adUnitType: AdType, placementId: String)

    fun clearWebCacheForUid(uid: String)

    /**
     * addUrlToCache and containsUrl take the same key and flag, so a check matches only what was
     * added under that pair.
     */
    fun addUrlToCache(key: String, url: String, uniqueRequestEnabled: Boolean)

    fun containsUrl(key: String, url: String, uniqueRequestEnabled: Boolean): Boolean
}
