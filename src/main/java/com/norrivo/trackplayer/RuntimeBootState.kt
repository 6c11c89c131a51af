/*
 * Closed set of four boot states; only STARTING and COOLDOWN carry data, both keyed by attempt id.
 */
package com.norrivo.trackplayer

internal sealed class RuntimeBootState {
    object IDLE : RuntimeBootState()
    data class STARTING(val attemptId: Long) : RuntimeBootState()
    data class COOLDOWN(
        val failedAttemptId: Long,
        val eligibleAtMs: Long,
    ) : RuntimeBootState()
    object EXHAUSTED : RuntimeBootState()
}
