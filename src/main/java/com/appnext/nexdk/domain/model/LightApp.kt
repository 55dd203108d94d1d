/*
 * Describes one app entry as eight strings, each empty by default.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

@Keep
data class LightApp(
    val androidPackage: String = "",
    val campaignGoal: String = "",
    val bannerId: String = "",
    val ecpm: String = "",
    val market_url: String = "",
    val campaignId: String = "",
    val categories: String = "",
    val revenueType: String = "",
) {
    /**
     * Prints only the campaign goal and package name, leaving the other six fields out.
     */
    override fun toString(): String {
        return "{campaignGoal = $campaignGoal pkgName = $androidPackage}"
    }
}
