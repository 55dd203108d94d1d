/*
 * Immutable record of one analytics event; every field except id, which defaults to 0, must be
 * supplied when it is constructed.
 */
package com.appnext.nexdk.analytics.cache.model

import androidx.annotation.Keep

/**
 * Keep protects the class from removal or renaming by code shrinking.
 */
@Keep
data class AnalyticsEvent (
    val id: Long = 0,
    val eventId: String,
    val time: String,
    val answer: String,
    val action: String,
    val customerId: String,
    val module: String,
    val sessionId: String,
    val failureReason: String,
    val eventCounter: Int,
    val apppackagenameinstall: String,
    val vid: String,
    val zid: String,
    val layoutId: String,
    val placementId: String,
    val auid: String
)
