/*
 * Turns a stored AnalyticsEvent into the AnalyticsEventPayload used for reporting. It copies the
 * event's own fields and adds app and device data read at call time: package name, advertising id,
 * SIM operator name, OS release, brand, model and the zip version kept in shared preferences. The
 * advertising-id and operator lookups run inside runCatching, so a failure in either gives a fixed
 * default instead of an exception.
 */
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
 * The cached gaid on the SDK instance is used first, and getGAID is queried only when it is null.
 */
internal fun AnalyticsEvent.toPayload(
    applicationContext: Context,
) = AnalyticsEventPayload(
    pid = applicationContext.packageName,
    events = eventId,
    did = runCatching { AppnextSDK.getInstance().gaid ?: AppnextSDK.getInstance().getGAID(applicationContext) }
        .getOrDefault("00000000-0000-0000-0000-000000000000"),
    time = time,
    answer = answer,
    action = action,
    tid = "NEW_SDK",
    operator_ =
        runCatching {
            // If the telephony service is missing, the safe call yields null and toString() turns
            // it into the text "null", which is then URL-encoded.
            URLEncoder.encode(
                (applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.simOperatorName.toString(),
                "utf-8",
            )
        }.getOrDefault(""),
    osid = Build.VERSION.RELEASE ?: "",
    brand = Build.BRAND ?: "",
    model = Build.MODEL ?: "",
    v_code = "3.0.0.17",
    is_test = BuildConfig.SHOW_LOGS,
    session_id = sessionId,
    failure_reason = failureReason,
    event_counter = eventCounter,
    vid = "3.0.0.17",
    zid =
        applicationContext.getSharedPreferences("zip_version_prefs", Context.MODE_PRIVATE)
            .getString("last_working_zip_version", "1.1.27")
            ?: "",
    layoutId = layoutId,
    auid = auid,
    tidModule = module,
    placementId = placementId,
)
