package com.appnext.adunits.rewardedads

import androidx.annotation.Keep

import java.io.Serializable

/**
 * Server-side reward details. It travels to RewardedAdActivity as the "extra_transaction_id" extra,
 * and when the video ends its fields are posted to the rewards server.
 */
@Keep
data class RewardedPostback(
    val transactionId: String,
    val userId: String = "",
    val customParameter: String = "",
) : Serializable {

    /**
     * The form fields of the reward post for the given placement.
     */
    fun toParams(placementId: String): Map<String, String> = mapOf(
        "placementId" to placementId,
        "transactionId" to transactionId,
        "userId" to userId,
        "customParameter" to customParameter,
    )
}
