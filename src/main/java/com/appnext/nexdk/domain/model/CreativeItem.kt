/*
 * Holds one creative's size and url as strings, both empty by default.
 */
package com.appnext.nexdk.domain.model

import androidx.annotation.Keep

@Keep
data class CreativeItem(
    val size: String = "",
    val url: String = ""
) {
    override fun toString(): String {
        return "creative_item size = $size url = $url"
    }
}
