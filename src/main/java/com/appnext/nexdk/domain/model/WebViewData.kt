/*
 * Holds the url of a web view, together with the package name and campaign goal that go with it.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

@Keep
data class WebViewData(
    val url: String,
    val packageName: String,
    val campaignGoal: String
)
