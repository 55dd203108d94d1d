/*
 * Keeps one process-wide instance that builds the ad repository at once, flags itself initialized
 * and then finishes setup on an IO coroutine. Until initialize runs, setConsent only reports an
 * error, hasConsent returns true and getGAID returns the default ID. The consent stored in the
 * PrefsCache behind the repository decides whether getGAID queries Play Services.
 */
package com.appnext.nexdk

import android.content.Context
import androidx.annotation.Keep
import app.api.ApiHolder
import app.http.NetworkClient
import app.http.RequestBuilder
import app.prefs.PrefsCache
import app.webview2.WebAppInterface
import ads.repository.AdsRepository
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sdk.debug.AppLogger
import sdk.debug.ConsentErrorReporter
import sdk.debug.DebugInspector
import sdk.debug.InitErrorReporter
import sdk.debug.SdkInitializer

@Keep
class AppnextSDK private constructor() {

    companion object {
        @Volatile
        private var instance: AppnextSDK? = null

        @JvmStatic
        @Keep
        fun getInstance(): AppnextSDK {
            // The unlocked read skips the lock once the instance exists, and the second check
            // inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: AppnextSDK().also { instance = it }
            }
        }
    }

    /**
     * Assigned only in initialize; reading it earlier throws, and setConsent and hasConsent catch
     * that.
     */
    internal lateinit var sdkRepository: AdsRepository

    private var isInit = false

    internal var userAgent: String = ""

    internal var gaid: String? = null

    internal var layoutId: String? = null

    /**
     * Synchronized so that two concurrent callers cannot both pass the check below and build two
     * repositories.
     */
    @Synchronized
    fun initialize(context: Context) {
        AppLogger.logDebug("AppnextSDK", "initialize start")

        if (isInitialized()) return

        val sdkInitStartTime = System.currentTimeMillis()

        try {
            val appContext = context.applicationContext

            sdkRepository = createRepository(appContext)
            // Set only after createRepository returns, so a throw there leaves the SDK
            // uninitialized and a later call can try again.
            isInit = true

            // The remaining setup runs in the background, so initialize returns before it
            // finishes.
            CoroutineScope(Dispatchers.IO).launch {
                SdkInitializer(
                    context = context,
                    sdk = this@AppnextSDK,
                    startTime = sdkInitStartTime
                ).initialize()
            }
        } catch (e: Throwable) {
            AppLogger.logError("AppnextSDK", "Initialization failed $e")
            // The error is reported in the background and not rethrown, so the caller sees a
            // normal return.
            CoroutineScope(Dispatchers.IO).launch {
                InitErrorReporter(
                    error = e
                ).report()
            }
            e.printStackTrace()
        }
    }


    private fun createRepository(context: Context): AdsRepository {
        val prefs = PrefsCache(context)
        val networkClient = NetworkClient(
            baseUrl = "https://api.example/",
            requestBuilder = RequestBuilder()
        )
        val adsApi = ApiHolder(networkClient)
        val webAppInterface = WebAppInterface(context, adsApi)

        return AdsRepository(
            context, prefs, webAppInterface,
            adsApi
        )
    }

    /**
     * Before initialize, the failed repository read is caught and reported, and the consent value
     * is dropped.
     */
    fun setConsent(consent: Boolean) {
        try {
            (sdkRepository.dataSource as PrefsCache).setUserConsent(consent)
        } catch (e: Exception) {
            CoroutineScope(Dispatchers.IO).launch {
                ConsentErrorReporter(
                    error = e
                ).report()
            }
        }
    }

    /**
     * Defaults to true whenever the stored value cannot be read, including before initialize.
     */
    fun hasConsent(): Boolean {
        return try {
            (sdkRepository.dataSource as PrefsCache).getUserConsent()
        } catch (e: Exception) {
            true
        }
    }

    /**
     * The two early returns leave gaid unchanged, while every other path, caught exceptions
     * included, stores the result there. getAdvertisingIdInfo blocks and must be called off the
     * main thread.
     */
    internal fun getGAID(context: Context): String {
        var advertisingId = "00000000-0000-0000-0000-000000000000"

        try {
            if (!isInitialized()) {
                AppLogger.logError("Adlytic", "SDK not Initialized")
                return advertisingId
            }
            if (!(sdkRepository.dataSource as PrefsCache).getUserConsent()) {
                AppLogger.logError("Adlytic", "No Consent $advertisingId")
                return advertisingId
            }

            AppLogger.logDebug("AppnextSDK", "getGAID")

            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            // With limit ad tracking on, the default ID is kept, and a null id also falls back to
            // it.
            if (!adInfo.isLimitAdTrackingEnabled) {
                advertisingId = adInfo.id ?: "00000000-0000-0000-0000-000000000000"
            }
        } catch (e: GooglePlayServicesNotAvailableException) {
            AppLogger.logDebug("SDK", "getAdsID GooglePlayServicesNotAvailableException")
        } catch (e: GooglePlayServicesRepairableException) {
            AppLogger.logDebug("SDK", "getAdsID GooglePlayServicesRepairableException")
        } catch (e: Exception) {
            AppLogger.logDebug("SDK", "getAdsID " + e.message)
        }

        gaid = advertisingId
        return advertisingId
    }

    /**
     * Reports true once the repository exists, even while SdkInitializer is still running.
     */
    fun isInitialized(): Boolean = isInit

    fun getSDKVersion(): String = "3.0.0.17"

    fun setDebugMode(context: Context, debug: Boolean) {
        DebugInspector.updateDebugMode(context, debug)
    }
}
