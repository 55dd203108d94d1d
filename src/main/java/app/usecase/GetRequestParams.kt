/*
 * Carries the URL, cache key, API holder and context for FireGetRequestAction.
 */
package app.usecase

import android.content.Context
import app.api.ApiHolder

class GetRequestParams(
    val url: String,
    val baseApi: ApiHolder,
    val context: Context,
    val key: String,
)
