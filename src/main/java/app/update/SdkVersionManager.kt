/*
 * Tracks version markers in a private preferences file and wipes cached data when the stored SDK
 * version is missing or older than the fixed one. checkIfNewSdk decides whether to wipe.
 * clearCacheForNewSdk empties this file, the repository's cache preferences and a PrefsCache, then
 * stores the fixed version, so the zip and HTML return versions also fall back to their defaults.
 */
package app.update

import android.content.Context
import app.prefs.PrefsCache
import com.appnext.nexdk.AppnextSDK
import sdk.debug.AppLogger

class SdkVersionManager(context: Context) {
    val prefs = context.getSharedPreferences("zip_version_prefs", Context.MODE_PRIVATE)

    fun getLastDownloadedVersion(): String {
        return prefs.getString("last_downloaded_zip_version", "1.1.27") ?: ""
    }
    fun setLastDownloadedVersion(version: String) {
        prefs.edit().putString("last_downloaded_zip_version", version).apply()
    }
    fun setHtmlReturnVersion(version: String) {
        prefs.edit().putString("key_html_return_version", version).apply()
    }

    suspend fun checkIfNewSdk(context: Context) {
        try {
            AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "checkIfNewSDK")
            val lastKnownVersion = prefs.getString("key_sdk_version", "") ?: ""
            AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "lastKnownVersion = $lastKnownVersion")
            if (lastKnownVersion.isEmpty()) {
                AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "clear history no past version")
                clearCacheForNewSdk(context)
            } else if (VersionComparator.isNewerVersion("3.0.0.17", lastKnownVersion)) {
                AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "clear history new version bigger then old version")
                clearCacheForNewSdk(context)
            }else{
                AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "checkIfNewSDK no need to do nothing")
            }
        } catch (e: Throwable) {
            AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "checkIfNewSDK crash = ${e.message}")
        }
    }
    suspend fun clearCacheForNewSdk(context: Context) {
        // Clearing must come before the version write at the end of this method, otherwise that
        // write would be wiped; commit writes synchronously.
        prefs.edit().clear().commit()
        val sdkRepository = AppnextSDK.getInstance().sdkRepository
        try{
            AppLogger.logDebug("SDK_NEW_VERSION_CHECK", "clearCacheForNewSDKVersion SDK repository")
            // If dataSource is not a PrefsCache the cast throws, and the catch below skips these
            // two clears while the rest of the method still runs.
            val prefsCache = sdkRepository.dataSource as PrefsCache
            prefsCache.cachePrefs.edit().clear().commit()
            prefsCache.webCachePrefs.edit().clear().commit()
        }catch (e: Throwable) {
            // failures while clearing the repository caches are ignored
        }
        val prefsToClear = PrefsCache(context)
        prefsToClear.clearForNewSdk()
        prefs.edit().putString("key_sdk_version", "3.0.0.17").commit()
    }

}
