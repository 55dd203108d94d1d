/*
 * Stores ad-related strings, timestamps and consent in three SharedPreferences files, with an
 * in-memory map in front of the apps payloads. Per-placement keys join a prefix, the ad type's
 * string form and the placement id, so save, get and clear calls must use the same prefix to reach
 * the same entry. Apps payloads are gzip-compressed and Base64-encoded on write and expanded on
 * read. Many methods catch their exceptions and report them from a background coroutine instead of
 * passing them to the caller.
 */
package app.prefs

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import app.adtype.AdType
import app.gender.core.AdModel
import com.appnext.nexdk.AppnextSDK
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import netutils.md5
import org.json.JSONArray
import sdk.debug.AppLogger

class PrefsCache(context: Context) : AdStorageContract {

    /**
     * Holds the per-placement apps, postback, filtered apps and params entries, plus the event
     * counter and user consent.
     */
    val sdkPrefs = context.getSharedPreferences("SdkPrefs", Context.MODE_PRIVATE)
    /**
     * Holds timing and config values: apps cache times, last apps call times, update info and
     * shared data.
     */
    val cachePrefs = context.getSharedPreferences("sharedPrefsCache", Context.MODE_PRIVATE)
    /**
     * Holds web values written by saveWebValue and the JSON arrays of URL hashes used by the URL
     * cache.
     */
    val webCachePrefs = context.getSharedPreferences("sharedPrefsWebCache", Context.MODE_PRIVATE)

    // Marks stored values that are gzip-compressed and Base64-encoded
    private val gzipPrefix = "gz:"

    /**
     * Fronts only the apps payloads, keyed the same as sdkPrefs and holding the decompressed text;
     * ConcurrentHashMap lets callers on different threads use it without extra locking.
     */
    private val memoryCache = ConcurrentHashMap<String, String>()

    companion object {
        // Gzips the UTF-8 bytes and Base64-encodes them without line breaks, returning an empty
        // string on any exception. The gzip stream is closed by use before toByteArray, so the
        // gzip trailer is already in bos.
        fun compress(str: String): String = runCatching {
            val bos = ByteArrayOutputStream()
            GZIPOutputStream(bos).use { it.write(str.toByteArray(Charsets.UTF_8)) }
            Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        }.getOrDefault("")

        // Reverses compress by Base64-decoding and then gunzipping into UTF-8 text; malformed
        // input returns an empty string instead of throwing.
        fun decompress(str: String): String = runCatching {
            val bytes = Base64.decode(str, Base64.NO_WRAP)
            GZIPInputStream(ByteArrayInputStream(bytes)).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault("")
    }

    // region save*
    override fun saveApps(apps: String, adUnitType: AdType, placementId: String) {
        val key = "apps$adUnitType$placementId"
        runCatching {
            // The memory cache is updated before persisting, so later getApps calls see the new
            // value even if the write below throws.
            memoryCache[key] = apps
            AppLogger.logInfo("saveAppsToCache", "key = apps + $adUnitType + $placementId")
            // An empty payload is stored as an empty string, which getApps treats as absent;
            // otherwise "abc" becomes "gz:" followed by the Base64 of its gzip bytes.
            val toSave = if (apps.isEmpty()) "" else gzipPrefix + compress(apps)
            // edit without commit applies asynchronously, so this returns before the value reaches
            // disk.
            sdkPrefs.edit {
                putString(key, toSave)
            }
        }.onFailure {
            // Reporting runs on an IO coroutine so the caller returns without waiting on it.
            GlobalScope.launch(Dispatchers.IO) {
                saveAppsFailureReport(it)
            }
        }
    }

    override fun savePostback(postback: String, adUnitType: AdType, placementId: String) {
        runCatching {
            sdkPrefs.edit {
                AppLogger.logInfo("saveAppsToCache", "key = postback + $adUnitType + $placementId")
                putString("postback$adUnitType$placementId", postback)
            }
        }.onFailure {
            GlobalScope.launch(Dispatchers.IO) {
                savePostbackFailureReport(it)
            }
        }
    }

    override fun saveFilteredApps(apps: String, adUnitType: AdType, placementId: String) {
        runCatching {
            sdkPrefs.edit {
                AppLogger.logInfo(
                    "saveAppsFilteredToCache",
                    "key = filtered_apps_new + $adUnitType + $placementId"
                )
                putString("filtered_apps_new$adUnitType$placementId", apps)
            }
        }.onFailure {
            GlobalScope.launch(Dispatchers.IO) {
                saveFilteredAppsFailureReport(it)
            }
        }
    }

    override fun saveEventCounter(eventCount: Int) {
        runCatching {
            sdkPrefs.edit {
                putInt("event_counter", eventCount)
            }
        }.onFailure {
            GlobalScope.launch(Dispatchers.IO) {
                setEventCounterFailureReport(it)
            }
        }
    }

    override fun saveParams(params: String, adUnitType: AdType, placementId: String) {
        runCatching {
            sdkPrefs.edit {
                AppLogger.logInfo(
                    "saveParams",
                    "key = params + $adUnitType + $placementId"
                )
                putString("params$adUnitType$placementId", params)
            }
        }.onFailure {
            GlobalScope.launch(Dispatchers.IO) {
                saveParamsFailureReport(it)
            }
        }
    }

    /**
     * Unlike the sdkPrefs writes, the cachePrefs writes here are not wrapped in runCatching, so
     * their exceptions reach the caller.
     */
    override fun saveAppsTime(adUnitType: AdType, timeInMillis: Long) {
        // The cache time is kept per ad type only, not per placement.
        val cacheKey = "cached_apps_time$adUnitType"
        AppLogger.logDebug("SDKRepo", "saveConfigData cacheKey = $cacheKey")
        cachePrefs.edit {
            putLong(cacheKey, timeInMillis)
        }
    }

    override fun saveUpdateInfo(updateInfoString: String) {
        cachePrefs.edit {
            putString("cached_update_info", updateInfoString)
        }
    }

    override fun saveSharedData(sharedDataString: String) {
        cachePrefs.edit {
            putString("config_shared_data", sharedDataString)
        }
    }

    override fun saveWebValue(key: String, value: String) {
        webCachePrefs.edit { putString(key, value) }
    }
    // endregion

    // region get*
    override fun getApps(adUnitType: AdType, placementId: String): String {
        // Must match the key built in saveApps: placement "42" gives "apps", then the ad type's
        // string, then "42".
        val key = "apps$adUnitType$placementId"
        memoryCache[key]?.let { return it }

        var result = ""
        runCatching {
            val cached = sdkPrefs.getString(key, "") ?: ""
            // runCatching is inline, so this return leaves getApps directly; an empty entry is not
            // put into memoryCache, and the next call reads storage again.
            if (cached.isEmpty()) return ""
            // Values without the prefix are returned as stored. A prefixed value that fails to
            // decompress becomes an empty string, and that empty string is cached.
            result = if (cached.startsWith(gzipPrefix)) {
                decompress(cached.removePrefix(gzipPrefix))
            } else {
                cached
            }
            memoryCache[key] = result
        }.onFailure {
            GlobalScope.launch(Dispatchers.IO) {
                getAppsSentToWebViewFromCacheFailureReport(it)
            }
            result = ""
        }
        return result
    }

    override fun getUserConsent(): Boolean {
        return runCatching {
            // Consent defaults to true when nothing is stored and also when the read throws.
            sdkPrefs.getBoolean("user_consent", true)
        }.getOrElse {
            GlobalScope.launch(Dispatchers.IO) {
                hasConsentFailureReport(it)
            }
            true
        }
    }

    override fun getLastAppsCallTime(ad: AdModel): Long =
        cachePrefs.getLong("lastAppsCall-${ad.adUnitType}${ad.placementId}", 0L)

    // Read with the same three-hour default the ad units use when nothing is stored.
    override fun getCachedAppsDataTime(ad: AdModel): Long =
        cachePrefs.getLong("cached_apps_time${ad.adUnitType}", 10800000L)

    /**
     * Returns an empty string when nothing is stored, as do getPostback, getSharedData and
     * getUpdateInfo.
     */
    override fun getParams(adUnitType: AdType, placementId: String): String =
        sdkPrefs.getString("params$adUnitType$placementId", "") ?: ""

    override fun getPostback(adUnitType: AdType, placementId: String): String =
        sdkPrefs.getString("postback$adUnitType$placementId", "") ?: ""

    override fun getSharedData(): String = cachePrefs.getString("config_shared_data", "") ?: ""

    override fun getUpdateInfo(): String = cachePrefs.getString("cached_update_info", "") ?: ""
    // endregion

    // region set*
    override fun setUserConsent(userConsent: Boolean): Boolean {
        return runCatching {
            sdkPrefs.edit { putBoolean("user_consent", userConsent) }
            // The SDK instance's gaid is set to null on every consent change, whether consent is
            // granted or withdrawn; false is returned if either step throws.
            AppnextSDK.getInstance().gaid = null
            true
        }.getOrElse {
            GlobalScope.launch(Dispatchers.IO) { setConsentFailureReport(it) }
            false
        }
    }
    // endregion

    // region Clear*
    override fun clearForNewSdk() {
        runCatching {
            AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "clearForNewSDK SharedPrefsSource")

            // Clear the in-memory cache
            memoryCache.clear()

            // Remove persistent entries (apps*, postback*, filtered_apps_new*, params*)
            val prefixes = listOf("apps", "postback", "filtered_apps_new", "params")
            // Keys are collected from a snapshot before editing, and any key that starts with one
            // of the prefixes is removed, whatever its ad type or placement. Exceptions in this
            // method are swallowed without a report.
            val keysToRemove = sdkPrefs.all.keys.filter { key ->
                prefixes.any { key.startsWith(it) }
            }
            sdkPrefs.edit {
                keysToRemove.forEach {
                    remove(it)
                    AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "remove key :$it")
                }
            }
        }
    }

    override fun clearPostback(adUnitType: AdType, placementId: String) {
        runCatching {
            val key = "postback$adUnitType$placementId"
            // The contains check avoids opening an editor when there is nothing to remove.
            if (sdkPrefs.contains(key)) {
                sdkPrefs.edit {
                    AppLogger.logInfo(
                        "clear postback",
                        "key = postback + $adUnitType + $placementId"
                    )
                    remove(key)
                }
            }
        }.onFailure {
            GlobalScope.launch(Dispatchers.IO) { clearPostbackFailureReport(it) }
        }
    }

    override fun clearParams(adUnitType: AdType, placementId: String) {
        runCatching {
            val key = "params$adUnitType$placementId"
            if (sdkPrefs.contains(key)) {
                sdkPrefs.edit {
                    AppLogger.logInfo(
                        "clear postback",
                        "key = params + $adUnitType + $placementId"
                    )
                    remove(key)
                }
            }
        }.onFailure {
            GlobalScope.launch(Dispatchers.IO) { clearParamsFailureReport(it) }
        }
    }

    override fun clearWebCacheForUid(uid: String) {
        val editor = webCachePrefs.edit()
        // Matching is by substring, so every key that contains uid anywhere in it is removed.
        webCachePrefs.all.keys
            .filter { it.contains(uid) }
            .forEach {
                editor.remove(it)
                AppLogger.logDebug("SharedPrefsSource", "remove key :$it")
            }
        // All removals go into one editor and are applied together.
        editor.apply()
    }
    // endregion

    // region URL Cache

    override fun addUrlToCache(key: String, url: String, uniqueRequestEnabled: Boolean) {
        if (!uniqueRequestEnabled) return
        AppLogger.logDebug("SharedPrefsSource", "setUrlToCache key = $key value = $url")
        // URLs containing "applink" are never recorded, and containsUrl always reports them as
        // absent.
        if (url.contains("applink")) return
        runCatching {
            val urlCacheStr = webCachePrefs.getString(key, "") ?: ""
            val jsonArray = if (urlCacheStr.isEmpty()) JSONArray() else JSONArray(urlCacheStr)
            // Only the md5 of the URL is kept, and hashes are appended without a duplicate check,
            // so a repeated URL adds another entry. If the stored text is not a valid array, the
            // JSONArray constructor throws; the error is logged and the new URL is not saved.
            jsonArray.put(url.md5())
            saveWebValue(key, jsonArray.toString())
        }.onFailure {
            AppLogger.logDebug("WebInterface", it.toString())
        }
    }

    /**
     * Returns false when the feature is off, the URL is an applink, no array is stored or the
     * stored text does not parse; otherwise it scans the stored hashes in order for the URL's md5.
     */
    override fun containsUrl(key: String, url: String, uniqueRequestEnabled: Boolean): Boolean {
        if (!uniqueRequestEnabled) return false
        return try {
            if (url.contains("applink")) return false
            val urlCacheStr = webCachePrefs.getString(key, "") ?: ""
            if (urlCacheStr.isEmpty()) return false
            val jsonArray = JSONArray(urlCacheStr)
            val target = url.md5()
            (0 until jsonArray.length()).any { jsonArray.getString(it) == target }
        } catch (e: Exception) {
            false
        }
    }
    // endregion

    override fun saveLastAppsCall(ad: AdModel) {
        // Written under the same key that getLastAppsCallTime reads, which returns 0 when no call
        // has been saved.
        val time = System.currentTimeMillis()
        cachePrefs.edit {
            putLong("lastAppsCall-${ad.adUnitType}${ad.placementId}", time)
        }
    }
}
