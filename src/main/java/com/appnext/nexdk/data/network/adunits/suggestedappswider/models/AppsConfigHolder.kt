/*
 * Wraps a SuggestAppsConfigResponse under config, defaulting to one built entirely from its
 * defaults.
 */
package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

import androidx.annotation.Keep

@Keep
data class AppsConfigHolder(
    val config: SuggestAppsConfigResponse = SuggestAppsConfigResponse()
)
