/*
 * Splits LightApp items in two by campaign goal and install state. Matched items come first in the
 * returned pair and the rest come second.
 */
package app.usecase

import android.content.Context
import com.appnext.nexdk.domain.model.LightApp
import netutils.isPackageInstalled
import sdk.debug.AppLogger

class FilterLightApps(
    val apps: List<*>,
    val context: Context
) {

    fun filterApps(): Pair<List<Any?>, List<Any?>> {
        val filtered = ArrayList<Any?>()
        val toWebView = ArrayList<Any?>()
        apps.forEach { item ->
            item as LightApp
            // Goal "new" matches when the package is absent. "existing" matches when it is
            // installed and is not this app. Any other goal, after trimming, never matches.
            val isFiltered = when(item.campaignGoal.trim()){
                "new" -> !isPackageInstalled(context.packageManager, item.androidPackage, 0)
                "existing" -> isPackageInstalled(context.packageManager, item.androidPackage, 0)
                        && item.androidPackage != context.packageName
                else -> false
            }
            if (isFiltered) {
                toWebView.add(item)
            } else {
                filtered.add(item)
            }
        }
        AppLogger.logDebug("FilterAppsUseCase", "toWebView = $toWebView \n filtered = $filtered")
        return Pair(toWebView,filtered)
    }
}
