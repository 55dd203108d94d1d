/*
 * Wraps a thrown exception as a failed network result carrying no data.
 */
package app.http

import com.appnext.network.core.NetworkResult

data class NetworkError(val exception: Throwable) : NetworkResult<Nothing>() {
    override fun toString(): String = "Error(exception=$exception)"
}
