/*
 * Keeps the position reported for a live media item from moving backwards between reads; seeks,
 * item transitions and discontinuities reset the baseline to the player's current position, and
 * non-live items pass through unchanged.
 */
package com.norrivo.trackplayer

import androidx.media3.common.Player
import kotlin.math.max

internal class LivePositionGuard {
    private var lastPositionMs: Long? = null

    @Synchronized
    fun reportedPositionMs(player: Player): Long {
        val observedPositionMs = player.currentPosition
        if (!player.isCurrentMediaItemLive) {
            lastPositionMs = null
            return observedPositionMs
        }

        // With a stored 5000 and an observed 4800, this returns 5000.
        val nextPositionMs = max(lastPositionMs ?: observedPositionMs, observedPositionMs)
        lastPositionMs = nextPositionMs
        return nextPositionMs
    }

    fun onSeek(player: Player) {
        reset(player)
    }

    fun onMediaItemTransition(player: Player) {
        reset(player)
    }

    fun onPositionDiscontinuity(player: Player) {
        reset(player)
    }

    @Synchronized
    private fun reset(player: Player) {
        // Resetting here lets a deliberate backward seek be reported.
        lastPositionMs = if (player.isCurrentMediaItemLive) player.currentPosition else null
    }

    @Synchronized
    fun clear() {
        lastPositionMs = null
    }
}
