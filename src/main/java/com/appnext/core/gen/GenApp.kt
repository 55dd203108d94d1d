/*
 * Maps the JSON keys package, female, male and cat_id onto string properties, each defaulting to
 * empty.
 */
package com.appnext.core.gen

import androidx.annotation.Keep
import app.json.annotation.JsonField

@Keep
data class GenApp(
    @JsonField("package") val packageName: String = "",
    @JsonField("female") val female: String = "",
    @JsonField("male") val male: String = "",
    @JsonField("cat_id") val categoryId: String = ""
)
