/*
 * Holds four mutable string values, all empty until set.
 */
package com.appnext.core.gen

import androidx.annotation.Keep

@Keep
data class GenderParams(
    var maleCount: String = "",
    var femaleCount: String = "",
    var appCount: String = "",
    var categoriesMap: String = ""
)
