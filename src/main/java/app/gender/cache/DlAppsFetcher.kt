/*
 * Returns gender parameters, fetching them over the network at most once per cache period and
 * otherwise reading them back from SharedPreferences. getGenderParams compares the stored
 * lastGenRequestTime with the period, runs GenRequest.fetchAndCache on the IO dispatcher when it
 * has expired, then always goes through loadFromCache to parse the stored JSON. A failed fetch is
 * only logged and falls through to whatever is cached, while any other failure is sent to
 * CrashReporter and gives null. encodeTopEntries separately turns a count map into a URL-encoded,
 * comma-separated list of its largest entries.
 */
package app.gender.cache

import android.content.Context
import android.content.SharedPreferences
import app.json.JsonParser
import ads.repository.CrashReporter
import com.appnext.core.gen.GenderParams
import com.appnext.nexdk.data.network.reports.model.CrashReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.debug.AppLogger
import java.net.URLEncoder
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

object DlAppsFetcher {
    private const val GEN_MANAGER = "GenManager"
    private const val GEN_SHARED_PREFS = "gen_shared_prefs"
    /**
     * 1209600000 ms is 14 days.
     */
    private const val DEFAULT_GEN_RETRY_MILLIS = 1209600000L

    fun encodeTopEntries(
        dlItems: HashMap<String, Number>,
        topElements: Int
    ): String {
        // Descending by integer value, so the entries kept are those with the largest counts.
        val itemsSorted = dlItems.entries.sortedByDescending { (_, v) -> v.toInt() }
        val uploadList = LinkedHashMap<String, Number>()

        val sb = StringBuilder()
        // Example: {a=3, b=1, c=2} with topElements 2 gives "a,3,c,2". With fewer entries than
        // topElements, a trailing comma remains.
        itemsSorted.forEachIndexed { index, (k, v) ->
            if (index < topElements) {
                uploadList[k] = v
                // Values are truncated by toInt, so 2.7 is written as 2.
                sb.append("${k},${v.toInt()}")
                if (index != topElements - 1) sb.append(",")
            }
        }

        // The commas are encoded too, so "a,3,c,2" becomes "a%2C3%2Cc%2C2".
        return URLEncoder.encode(sb.toString())
    }

    suspend fun getGenderParams(
        context: Context,
        isGenEnabled: Boolean,
        genCachePeriodMinutes: Int,
        nCluster: Int,
        dlUrl: String
    ): GenderParams? {
        // The outer catch also covers preference access, so any failure outside the fetch yields
        // null instead of throwing.
        return try {
            if (isGenEnabled) {
                val preferencesGEN = context.getSharedPreferences(GEN_SHARED_PREFS, Context.MODE_PRIVATE)
                val lastRequestTime = preferencesGEN.getLong("lastGenRequestTime", 0L)
                // Zero selects the default period. A configured period is given in minutes.
                val timeForNextRequestMillis: Long =
                    if (genCachePeriodMinutes == 0) DEFAULT_GEN_RETRY_MILLIS
                    else TimeUnit.MINUTES.toMillis(genCachePeriodMinutes.toLong())
                // Example: a 60-minute period is 3,600,000 ms. A stored time of 0 means no fetch
                // has been recorded, so the first call always fetches. Because the test is strict,
                // an elapsed time exactly equal to the period does not fetch.
                if (System.currentTimeMillis() - lastRequestTime > timeForNextRequestMillis) {
                    try {
                        AppLogger.logDebug(GEN_MANAGER, "Time passed getting data from network")
                        withContext(Dispatchers.IO) {
                            GenRequest.fetchAndCache(nCluster, context, preferencesGEN, dlUrl)
                        }
                    } catch (e: Throwable) {
                        AppLogger.logDebug(GEN_MANAGER, "$e \n ${e.printStackTrace()}")
                    }
                }
                // The time is read again, so params that the fetch just cached are returned.
                return loadFromCache(preferencesGEN.getLong("lastGenRequestTime", 0L), preferencesGEN)
            } else {
                AppLogger.logDebug(GEN_MANAGER, "isEnabled false returning")
                null
            }
        } catch (e: Throwable) {
            CrashReporter.sendReport(
                CrashReport(
                    apiCall = "GenderManager_getGenderParams",
                    exception = e.localizedMessage.toString()
                )
            )
            null
        }
    }

    private fun loadFromCache(
        lastRequestTime: Long,
        preferencesGEN: SharedPreferences
    ): GenderParams? {
        AppLogger.logDebug(GEN_MANAGER, "Get gen from cache!!!")
        // A zero time means no fetch has been recorded, so any stored genParams is ignored.
        if (lastRequestTime > 0) {
            try {
                val json = preferencesGEN.getString("genParams", "")
                if (!json.isNullOrEmpty()) {
                    return try {
                        JsonParser.fromJsonObject(
                            json,
                            GenderParams::class.java
                        )
                    } catch (e: Exception) {
                        // Unparseable JSON gives a default GenderParams rather than null, so
                        // callers get a non-null result whenever a non-empty string is stored.
                        GenderParams()
                    }
                }
            } catch (e: Throwable) {
                return null
            }
        }
        return null
    }
}
