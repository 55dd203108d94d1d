/*
 * Holds one crash record as a data class, with a short string form and hand-written equality and
 * hashing over its five fields.
 */
package com.appnext.nexdk.data.network.reports.model

import androidx.annotation.Keep

@Keep
data class CrashReport(
    var dId: String = "",
    val apiCall: String,
    val exception: String,
    val errorMessage: String = "",
    var sdkVersion: String = "3.0.0.17"
) {
    /**
     * Leaves out errorMessage, so two reports that differ only in message print the same.
     */
    override fun toString(): String {
        return "{did: $dId,api_Call: $apiCall,ex: $exception,ver: $sdkVersion}"
    }

    /**
     * Folds the field hashes in declaration order with multiplier 31, using the same fields as
     * equals, so equal reports hash alike.
     */
    override fun hashCode(): Int {
        var result = dId.hashCode()
        result = 31 * result + apiCall.hashCode()
        result = 31 * result + exception.hashCode()
        result = 31 * result + errorMessage.hashCode()
        result = 31 * result + sdkVersion.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CrashReport) return false

        if (dId != other.dId) return false
        if (apiCall != other.apiCall) return false
        if (exception != other.exception) return false
        if (errorMessage != other.errorMessage) return false
        if (sdkVersion != other.sdkVersion) return false

        return true
    }
}
