/*
 * A single slot, so a newer show overwrites the token and only the latest launch can match.
 */
package app.rewarded

/**
 * The one-time token of the latest show. The ad activities continue only when started with this
 * value as their "sdk_token" extra, and clear it once matched. Empty when no show is pending.
 */
object SdkTokenHolder {
    @Volatile
    var token: String = ""
}
