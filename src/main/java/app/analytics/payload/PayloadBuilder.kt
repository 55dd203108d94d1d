package app.analytics.payload

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.appnext.nexdk.AppnextSDK
import com.appnext.nexdk.analytics.cache.model.AnalyticsEvent
import com.appnext.nexdk.analytics.cache.models.AnalyticsEventPayload
import java.net.URLEncoder
import sdk.debug.BuildConfig

/**
 * Maps a stored event to the upload payload. GAID, carrier, OS and device fields are read when
 * this runs, not when the event was recorded.
 */
internal fun AnalyticsEvent.toPayload(
    applicationContext: Context,
) = AnalyticsEventPayload(
    customer_id = applicationContext.packageName,
    event_id = eventId,
    gaid = runCatching { AppnextSDK.instance.gaid ?: AppnextSDK.instance.getGAID(applicationContext) }
        .getOrDefault("00000000-0000-0000-0000-000000000000"),
    time = time,
    answer = answer,
    event_action = action,
    module = "NEW_SDK",
    carrier =
        runCatching {
            // Any exception from the telephony lookup or the encoding leaves carrier empty instead
            // of failing the whole payload.
            URLEncoder.encode(
                (applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.simOperatorName.toString(),
                "utf-8",
            )
        }.getOrDefault(""),
    os_version = Build.VERSION.RELEASE ?: "",
    brand = Build.BRAND ?: "",
    model = Build.MODEL ?: "",
    sdk_version = "3.0.0.17",
    is_debug = BuildConfig.SHOW_LOGS,
    session_id = sessionId,
    failure_reason = failureReason,
    event_counter = eventCounter,
    app_session_lib_version = "3.0.0.17",
    adapter_version =
        applicationContext.getSharedPreferences("zip_version_prefs", Context.MODE_PRIVATE)
            .getString("last_working_zip_version", "1.1.27")
            ?: "",
    layoutId = layoutId,
    auid = auid,
    adType = module,
    placementId = placementId,
)
