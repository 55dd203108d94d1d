/*
 * Immutable record of a zip's version, MD5 and URL, each backing field tagged with its JSON key
 * through JsonField.
 */
package com.appnext.nexdk.data.network.adunits.suggestedappswider.models

import androidx.annotation.Keep
import app.json.annotation.JsonField

@Keep
data class UpdateInfo(
    @field:JsonField("zip_version") val zipVersion: String = "1.0.4",
    @field:JsonField("md5") val md5: String = "",
    @field:JsonField("zip_url") val zipUrl: String = ""
)
