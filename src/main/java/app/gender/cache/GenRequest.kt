/*
 * Works out gender hints from the installed apps: one suspend call downloads a scored list, keeps
 * the entries whose package is installed, sums their scores, and counts apps and categories. It
 * then stores the result as JSON with a timestamp. The prefs are written once, at the end, in a
 * single edit.
 */
package app.gender.cache

import android.content.Context
import android.content.SharedPreferences
import app.http.NetworkClient
import app.http.NetworkSuccess
import app.http.RetryPolicy
import app.json.JsonParser
import com.appnext.core.gen.GenApp
import com.appnext.core.gen.GenderParams
import netutils.createHeaders
import netutils.isPackageInstalled
import sdk.debug.AppLogger

/**
 * Builds the gender parameters from the apps installed on the device and caches them for
 * DlAppsFetcher.
 */
internal object GenRequest {
    private const val GEN_MANAGER = "GenManager"

    /**
     * Fetches the scored app list from dlUrl, sums the male and female scores of the listed apps
     * that are installed, counts their categories and caches the result under "genParams" with the
     * request time under "lastGenRequestTime". nCluster is how many categories are kept. A failed
     * fetch caches nothing, so the next call tries again.
     */
    suspend fun fetchAndCache(
        nCluster: Int,
        context: Context,
        prefs: SharedPreferences,
        dlUrl: String
    ) {
        val result = NetworkClient(dlUrl).get(dlUrl, createHeaders(context), RetryPolicy.DEFAULT)
        if (result !is NetworkSuccess) {
            AppLogger.logDebug(GEN_MANAGER, "Getting the apps list failed: $result")
            return
        }
        val genApps = JsonParser.fromJsonList<GenApp>(result.data)

        val packageManager = context.packageManager
        var maleScore = 0.0
        var femaleScore = 0.0
        var appCount = 0
        val categories = HashMap<String, Number>()
        for (app in genApps) {
            // An empty package name is skipped before any package manager lookup, and only
            // installed packages add to the totals.
            if (app.packageName.isEmpty() || !isPackageInstalled(packageManager, app.packageName, 0)) continue
            // A score that does not parse adds 0, so scores "0.7" and "n/a" sum to 0.7 instead of
            // failing.
            maleScore += app.male.toDoubleOrNull() ?: 0.0
            femaleScore += app.female.toDoubleOrNull() ?: 0.0
            appCount++
            if (app.categoryId.isNotEmpty()) {
                // Three installed apps with categoryId "12" leave 3 under "12"; the count is read
                // back with toInt because the map holds Number.
                categories[app.categoryId] = (categories[app.categoryId]?.toInt() ?: 0) + 1
            }
        }

        // All values go in as text: the totals print as doubles, so a sum of 1 becomes "1.0",
        // while an appCount of 2 stays "2".
        val genderParams = GenderParams(
            maleCount = maleScore.toString(),
            femaleCount = femaleScore.toString(),
            appCount = appCount.toString(),
            categoriesMap = DlAppsFetcher.encodeTopEntries(categories, nCluster)
        )
        prefs.edit()
            .putString("genParams", JsonParser.toJson(genderParams))
            .putLong("lastGenRequestTime", System.currentTimeMillis())
            .apply()
    }
}
