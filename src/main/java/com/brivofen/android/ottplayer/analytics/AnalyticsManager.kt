package com.brivofen.android.ottplayer.analytics

import android.content.Context
import com.brivofen.android.ottplayer.utils.LogUtils

/**
 * Debug and analytics events. No analytics service is reachable, so the events go to the log.
 */
object AnalyticsManager {

    fun init(context: Context) {
        LogUtils.LOGD("analytics init: " + context.packageName)
    }

    /**
     * params defaults to an empty map, so a name alone is enough; it is logged as {}.
     */
    fun trackDebugEvent(name: String, params: Map<String, String> = emptyMap()) {
        LogUtils.LOGD("analytics event: $name $params")
    }

    /**
     * Only the exception's toString reaches the log, not its stack trace.
     */
    fun trackHandledException(e: Exception) {
        LogUtils.LOGD("analytics handled exception: $e")
    }
}
