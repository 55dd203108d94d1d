/*
 * Runs one offers request for an ad model. It reads the shared config and gender parameters,
 * gathers device and app details with a fallback for each read that can throw, and sends them all
 * as query parameters to OfferSdkApi.aspx under the default retry policy. A success becomes a
 * Result marked as from network with code 200. A network error becomes a Result that carries only
 * the INTERNAL_ERROR message. lastCallTime and cachedAppsTime are used only in a log line.
 */
package ads.repository

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import app.gender.cache.DlAppsFetcher
import app.gender.core.AdModel
import app.http.NetworkClient
import app.http.NetworkError
import app.http.NetworkSuccess
import app.http.RequestBuilder
import app.http.RetryPolicy
import com.appnext.core.AppnextError
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.domain.model.networkmodels.ErrorMessage
import com.appnext.nexdk.domain.model.networkmodels.Result
import netutils.NetworkTypeHelper
import netutils.createHeaders
import netutils.getWebViewMajorVersion
import sdk.debug.AppLogger
import java.net.URLEncoder
import java.util.Locale

/**
 * Fetches apps from the network.
 */
internal class FetchApps(
    private val repository: AdsRepository,
    private val ad: AdModel,
    private val lastCallTime: Long,
    private val cachedAppsTime: Long,
) {
    /**
     * Builds the offers query from stored settings and device data; a network failure comes back
     * as an error Result, not a thrown exception.
     */
    suspend operator fun invoke(): Result<String?> {
        // The shared config supplies the settings that control how the gender parameters are
        // fetched.
        val data = repository.getSharedConfig()
        // params may be null; nCluster falls back to 3 when unset.
        val params = DlAppsFetcher.getGenderParams(
            repository.context,
            data.dlEnable,
            data.scoreRefreshTimeMin,
            data.nCluster ?: 3,
            data.dlUrl,
        )

        AppLogger.recordEvent("after getGenData")

        // A new client is built on every call.
        val networkClient = NetworkClient("https://cdn-api.example/", RequestBuilder())

        val headers = createHeaders(repository.context)

        // Fallback chain: stored html return version, else last working zip version, else
        // "1.1.27"; a null read becomes an empty string.
        val lastVersion = repository.storage.prefs.getString(
            "last_working_zip_version",
            "1.1.27"
        ) ?: ""

        // The stored html return version wins, and the version read just above is only its
        // fallback. The result is sent as zip_version.
        val returnHtmlVersion = repository.storage.prefs.getString(
            "key_html_return_version",
            lastVersion
        ) ?: ""

        // These request fields are copied from the model. categories and specificCategories may be
        // null and are passed on as they are.
        val id = ad.placementId
        val tid = ad.tid
        val vid = ad.sdkVersion
        val cat = ad.categories
        val lockcat = ad.specificCategories
        val sp = ad.sp
        val sk = ad.sk


        // Tries the cached ID first, then the context lookup; any throw from either yields the
        // all-zero ID string.
        val did = try {
            AppnextSDK.getInstance().gaid
                ?: AppnextSDK.getInstance().getGAID(repository.context)
        } catch (t: Throwable) {
            "00000000-0000-0000-0000-000000000000"
        }
        val devn = try {
            // Any throw while building or encoding the text falls back to the plain value android.
            val model = "android ${Build.VERSION.SDK_INT} ${Build.MANUFACTURER} ${Build.MODEL}"
            // Spaces become "+", e.g. "android 33 X Y" is sent as "android+33+X+Y".
            URLEncoder.encode(model, "UTF-8")
        } catch (e: Throwable) {
            e.printStackTrace()
            "android"
        }
        // Sent as the raw API level, an Int.
        val dosv = Build.VERSION.SDK_INT
        val dct = NetworkTypeHelper.getNetworkTypeCode(repository.context)
        val lang = try {
            // Locale.getDefault().language gives an ISO language code such as en. It is empty if
            // reading throws.
            Locale.getDefault().language
        } catch (t: Throwable) {
            ""
        }
        // Empty unless the SIM is ready and reports an operator code.
        val dcc = try {
            // If the service is missing, getSystemService returns null and the cast throws. The
            // catch turns that into an empty string.
            val tm = repository.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                val op = tm.simOperator
                if (op.isNotEmpty()) {
                    // Splits after three characters, e.g. "310260" becomes "310_260"; a shorter
                    // code throws, is caught, and gives an empty string.
                    op.substring(0, 3) + "_" + op.substring(3)
                } else ""
            } else ""
        } catch (t: Throwable) {
            ""
        }
        val packageId = repository.context.packageName
        // These four stay null when getGenderParams returned null.
        val gms = params?.maleCount
        val gfs = params?.femaleCount
        val g_cnt = params?.appCount
        val mcn = params?.categoriesMap
        val auid = ad.auid
        // The WebView's major version is sent as text.
        val wv = getWebViewMajorVersion(repository.context).toString()

        val response = networkClient.getWithQuery(
            path = "OfferSdkApi.aspx",
            headers = headers,
            params = mapOf(
                "zip_version" to returnHtmlVersion,
                "id" to id,
                "tid" to tid,
                "vid" to vid,
                "cat" to cat,
                "lockcat" to lockcat,
                "sp" to sp,
                "sk" to sk,
                "did" to did,
                "devn" to devn,
                "dosv" to dosv,
                "dct" to dct,
                "lang" to lang,
                "dcc" to dcc,
                "packageId" to packageId,
                "gms" to gms,
                "gfs" to gfs,
                "g_cnt" to g_cnt,
                "mcn" to mcn,
                "auid" to auid,
                "wv" to wv
            ),
            policy = RetryPolicy.DEFAULT
        )

        // Starts as an empty Result. Only its code is read again, in the error branch.
        var result: Result<String?> = Result()

        when (response) {
            is NetworkSuccess -> {
                // Minutes use integer division, e.g. 150000 ms elapsed logs 2 min.
                AppLogger.logInfo(
                    "Caching",
                    " Returned apps from network passed: ${(System.currentTimeMillis() - lastCallTime) / 60 / 1000} min  threshold: ${cachedAppsTime / 60 / 1000} min"
                )
                AppLogger.logInfo(
                    "fetch apps",
                    "Received network response successfully"
                )
                // The body may be null, which the String? type parameter allows.
                result = Result(
                    successObject = response.data,
                    code = 200,
                    isFromNetwork = true
                )
            }

            is NetworkError -> {
                // The error Result reuses the empty Result's code, and -1 replaces it when that
                // code is null.
                AppLogger.logError(
                    "fetch apps",
                    "Network error: ${response.exception}"
                )
                // The caller only gets the fixed INTERNAL_ERROR text; the exception itself only
                // reaches the log.
                result = Result(
                    errorObject = ErrorMessage(AppnextError.INTERNAL_ERROR.errorMessage),
                    code = result.code ?: -1
                )
            }
        }
        return result
    }
}
