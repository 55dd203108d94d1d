/*
 * Pairs the decision on whether to update with the optional update details.
 */
package com.appnext.nexdk.update

import androidx.annotation.Keep
import com.appnext.nexdk.data.network.adunits.suggestedappswider.models.UpdateInfo

@Keep
data class Result(val shouldUpdate: Boolean, val updateInfo: UpdateInfo?)
