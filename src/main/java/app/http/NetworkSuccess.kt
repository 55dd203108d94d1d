/*
 * Wraps returned data as a successful network result, covariant in its type.
 */
package app.http

import com.appnext.network.core.NetworkResult

data class NetworkSuccess<out T>(val data: T) : NetworkResult<T>() {
    override fun toString(): String = "Success(data=$data)"
}
