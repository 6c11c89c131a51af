/*
 * Writes tagged debug log lines for native playback events and runtime boot attempts, each stamped
 * with a run id stored in the TrackPlayerPrefs preferences. event stays silent when no run id is
 * set, unless the action is one of the four drop or fallback actions. boot always logs, at error
 * level when a Throwable is passed.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.util.Log

internal object NativePlaybackDiagnostics {
    private const val TAG = "TrackPlayer"
    private const val RUN_ID_KEY = "RNTPHarnessRunId"

    fun event(
        appContext: Context?,
        attemptNumber: Int,
        eventSequence: Long,
        action: String,
        eventType: String,
        timeoutMs: Long? = null
    ) {
        val runId = runId(appContext)
        if (runId == null && !(action == "drop-cap" || action == "drop-ttl" || action == "drop-remote" || action == "native-fallback")) {
            return
        }
        val timeout = timeoutMs?.let { " timeoutMs=$it" }.orEmpty()
        Log.d(
            TAG,
            "[RNTP-NATIVE] runId=${runId ?: "-"} attempt=$attemptNumber seq=$eventSequence action=$action event=$eventType$timeout"
        )
    }

    fun boot(
        context: Context,
        attemptNumber: Int,
        outcome: String,
        demand: RuntimeBootDemand?,
        error: Throwable? = null
    ) {
        val trigger = if (outcome == "starting") " trigger=${demand?.trigger ?: "-"}" else ""
        val message =
            "[RNTP-BOOT] runId=${runId(context) ?: "-"} attempt=$attemptNumber outcome=$outcome$trigger"
        if (error == null) Log.d(TAG, message) else Log.e(TAG, message, error)
    }

    internal fun runId(context: Context?): String? {
        // A null context or a RuntimeException while reading preferences yields null, so callers
        // treat it like an unset run id.
        return try { context?.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)?.getString(RUN_ID_KEY, null) }
        catch (_: RuntimeException) { null }
    }
}
