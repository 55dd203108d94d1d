/*
 * Lets callers react to a result by its concrete subtype through callbacks that can be chained.
 */
package com.appnext.network.core

import androidx.annotation.Keep
import app.http.NetworkError
import app.http.NetworkSuccess

@Keep
abstract class NetworkResult<out T> {

    /**
     * The action runs only for NetworkSuccess, and apply returns this, so onSuccess and onError
     * can be chained in either order.
     */
    fun onSuccess(action: (T) -> Unit): NetworkResult<T> = apply {
        if (this is NetworkSuccess<T>) {
            action(data)
        }
    }

    fun onError(action: (Throwable) -> Unit): NetworkResult<T> = apply {
        if (this is NetworkError) {
            action(exception)
        }
    }
}
