/*
 * Holds a compile-time constant that switches log output, set off here.
 */
package sdk.debug

object BuildConfig {
    const val SHOW_LOGS = false
}
