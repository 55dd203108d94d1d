/*
 * Each internal wrapper fixes the tag of one failed storage call and passes the error to a single
 * private sender. The sender wraps the tag and message in a CrashReport for CrashReporter. All of
 * them are suspend, so callers report from a coroutine.
 */
package app.prefs

import ads.repository.CrashReporter
import com.appnext.nexdk.data.network.reports.model.CrashReport

/**
 * Crash reports for storage failures. Each sends one report tagged with the storage call that
 * failed; a missing message is sent as the text "null".
 */
private suspend fun sendPrefsFailureReport(apiCall: String, error: Throwable) {
    // Only the tag and the message are passed, so the stack trace and exception type are not sent;
    // the call suspends until sendReport returns.
    CrashReporter.sendReport(
        CrashReport(
            apiCall = apiCall,
            exception = error.message.toString(),
        )
    )
}

internal suspend fun saveFilteredAppsFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_saveAppsToCache", error)

internal suspend fun saveAppsFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_saveAppsToCache", error)

internal suspend fun savePostbackFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_saveAppsToCache", error)

/**
 * The counter's write and read have separate tags, setEventCounter and getEventCounter.
 */
internal suspend fun setEventCounterFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_setEventCounter", error)

internal suspend fun reportEventCounterFailure(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_getEventCounter", error)

internal suspend fun saveParamsFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_saveParams", error)

internal suspend fun getAppsSentToWebViewFromCacheFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_getAppsSentToWebViewFromCache", error)

internal suspend fun hasConsentFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_hasConsent", error)

/**
 * Consent reads and writes are tagged apart too, as hasConsent and setConsent.
 */
internal suspend fun setConsentFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_setConsent", error)

internal suspend fun clearPostbackFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_clearPostback", error)

internal suspend fun clearParamsFailureReport(error: Throwable) =
    sendPrefsFailureReport("SharedPrefsSource_clearParams", error)
