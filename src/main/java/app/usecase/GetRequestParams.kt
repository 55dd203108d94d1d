package app.usecase

import android.content.Context
import app.api.AppNextApiHolder

/**
 * Inputs for FireGetRequestAction. key and url together identify a sent request.
 */
class GetRequestParams(
    val url: String,
    val baseApi: AppNextApiHolder,
    val context: Context,
    val key: String,
)
