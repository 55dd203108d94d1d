/*
 * Partitions AppnextNativeApp items in the same way. The first list of the returned pair holds
 * items whose goal fits the install state, and the second holds the rest.
 */
package app.usecase

import android.content.Context
import com.appnext.nexdk.domain.model.AppnextNativeApp
import netutils.isPackageInstalled
import sdk.debug.AppLogger

class FilterNativeApps(
    val apps: List<*>,
    val context: Context
) {

    fun filterApps(): Pair<List<Any?>, List<Any?>> {
        val filtered = ArrayList<Any?>()
        val toWebView = ArrayList<Any?>()
        apps.forEach { item ->
            item as AppnextNativeApp
            // Example: the goal " existing " trims to "existing", so an installed package other
            // than this app goes to the first list.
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
