package app.http

import com.appnext.network.core.NetworkResult

/**
 * For a ByteArray, toString prints the array reference, not its contents.
 */
data class NetworkSuccess(val data: Any?) : NetworkResult() {
    override fun toString(): String = "Success(data=$data)"
}
