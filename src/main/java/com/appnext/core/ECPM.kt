package com.appnext.core

import androidx.annotation.Keep

/**
 * The selected app's eCPM and the banner id it belongs to.
 */
@Keep
data class ECPM(val ecpm: Double, val banner: String)
