/*
 * Wraps android.util.Log so that output happens only when BuildConfig.SHOW_LOGS is set, and keeps
 * a list of named events with the time between them. Each recorded event stores the milliseconds
 * since the previous event or since the last reset, so calling reset first starts the clock.
 * uploadLog hands long text to a background coroutine that writes it in fixed-size pieces.
 */
package sdk.debug

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AppLogger {

    var lastEventTime = 0L
    /**
     * Each entry holds the event name, its wall-clock millis, and the millis since lastEventTime
     * at the moment it was recorded.
     */
    val events = CopyOnWriteArrayList<Triple<String, Long, Long>>()

    fun logInfo(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS) {
            Log.i(tag, message)
        }
    }

    fun logError(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS) {
            Log.e(tag, message)
        }
    }

    fun logDebug(tag: String, message: String) {
        if (BuildConfig.SHOW_LOGS) {
            Log.d(tag, message)
        }
    }

    fun reset() {
        if (BuildConfig.SHOW_LOGS) {
            events.clear()
            lastEventTime = System.currentTimeMillis()
        }
    }

    fun recordEvent(event: String) {
        try {
            if (BuildConfig.SHOW_LOGS) {
                val now = System.currentTimeMillis()
                // For example, with lastEventTime 5000 and now 5320 the stored gap is 320; without
                // an earlier reset, lastEventTime is 0 and the gap equals now.
                events.add(Triple(event, now, now - lastEventTime))
                lastEventTime = now
            }
        } catch (e: Exception) {
            logError("AppLogger ERROR", "${e.message}")
        }
    }

    fun uploadLog(tag: String, message: String) {
        try {

            if (BuildConfig.SHOW_LOGS) {
                // Logging runs in GlobalScope on the IO dispatcher, so the call returns before
                // anything is written and no caller lifecycle cancels it.
                GlobalScope.launch(Dispatchers.IO) {
                    try {

                        // long messages are logged in chunks of 2000 characters
                        if (message.length > 2000) {
                            // The range is inclusive so that a trailing partial piece is written;
                            // 4500 characters give i = 0, 1, 2 and pieces 0-2000, 2000-4000,
                            // 4000-4500.
                            for (i in 0..(message.length / 2000)) {
                                val start = i * 2000
                                val end = (i + 1) * 2000
                                // The end index is clamped to the message length so the last piece
                                // stays inside the string.
                                val chunk = message.substring(
                                    start, if (end > message.length) message.length else end
                                )
                                logDebug(tag, chunk)
                            }
                        } else {
                            logDebug(tag, message)
                        }

                    } catch (ex: Throwable) {
                        logError(tag, "$ex")
                    }
                }
            }
        } catch (th: Throwable) {
            Log.e(tag, "$th")
        }
    }
}
