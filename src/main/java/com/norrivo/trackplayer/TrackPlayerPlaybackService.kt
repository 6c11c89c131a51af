package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.norrivo.trackplayer.models.LegacyPolicy
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.RemoteControlHandling
import com.norrivo.trackplayer.models.TrackPlayerMediaItem

/**
 * Emits a QueueChanged event only when the reason is
 * TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED; other timeline reasons are
 * suppressed.
 */
internal fun emitQueueChangedForTimelineReason(reason: Int, emit: (QueueChangedEvent) -> Unit) {
    // Other timeline reasons emit nothing.
    if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) emit(QueueChangedEvent())
}

/**
 * Convert a `(MediaItem?, index, Player.MediaItemTransitionReason)` triple to a
 * [MediaItemTransitionEvent].
 *
 * - [mediaItem] null → the event carries no track.
 * - [reason] is one of [Player.MEDIA_ITEM_TRANSITION_REASON_AUTO],
 *   [Player.MEDIA_ITEM_TRANSITION_REASON_SEEK], [Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT],
 *   or anything else, which is reported as "playlistChanged".
 */
internal fun mediaItemTransitionEvent(
    mediaItem: MediaItem?,
    index: Int,
    reason: Int,
): MediaItemTransitionEvent =
    MediaItemTransitionEvent(
        mediaItem?.let { TrackPlayerMediaItem.fromMediaItem(it) }?.toWritableMap(),
        index,
        when (reason) {
            Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> "repeat"
            Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "auto"
            Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> "seek"
            else -> "playlistChanged"
        },
    )

/**
 * Map a [@Player.State] integer to its state string; unknown values map to "idle".
 */
internal fun playbackStateString(
    @Player.State playbackState: Int,
): String =
    when (playbackState) {
        Player.STATE_IDLE -> "idle"
        Player.STATE_BUFFERING -> "buffering"
        Player.STATE_READY -> "ready"
        Player.STATE_ENDED -> "ended"
        else -> "idle"
    }

/**
 * Map a Media3 [PlaybackException.errorCode] to an error kind string.
 *
 * Mapping:
 * - behind-live-window, timeout and IO network codes (2000–2002) → "network"
 * - other IO codes (2003–2008), parsing codes (3001–3004) and DRM codes (6000–6008)
 *   → "source"
 * - decoding codes (4001–4006) and audio track codes (5001–5004) → "renderer"
 * - everything else → "unknown"
 */
internal fun classifyPlaybackError(error: PlaybackException): String =
    when (error.errorCode) {
        // Network-class errors
        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
        PlaybackException.ERROR_CODE_TIMEOUT,
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
        -> "network"

        // Other IO errors
        PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
        PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
        PlaybackException.ERROR_CODE_IO_NO_PERMISSION,
        PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED,
        PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
        -> "source"

        // Source/parsing errors
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
        -> "source"

        // Renderer/decoder errors
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
        -> "renderer"

        // Audio track errors
        PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED,
        PlaybackException.ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED,
        -> "renderer"

        // DRM (treat as source)
        PlaybackException.ERROR_CODE_DRM_UNSPECIFIED,
        PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED,
        PlaybackException.ERROR_CODE_DRM_CONTENT_ERROR,
        PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED,
        PlaybackException.ERROR_CODE_DRM_DISALLOWED_OPERATION,
        PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR,
        PlaybackException.ERROR_CODE_DRM_DEVICE_REVOKED,
        PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED,
        -> "source"

        // Everything else is unknown
        else -> "unknown"
    }

/**
 * Move the player's playhead by [offsetMs] milliseconds via [Player.seekTo].
 * Clamps the result to the track boundaries: a negative delta floors at 0; a
 * positive delta is capped at the track duration when known.
 */
internal fun seekByOffset(
    player: Player,
    offsetMs: Long,
) {
    val targetMs = player.currentPosition + offsetMs
    val durationMs = player.duration
    // TIME_UNSET means the duration is unknown, so only the zero floor applies. The floor is
    // applied last, so the target is never negative.
    val clamped =
        if (durationMs != androidx.media3.common.C.TIME_UNSET) {
            targetMs.coerceAtMost(durationMs)
        } else {
            targetMs
        }.coerceAtLeast(0L)
    // E.g. at 175000 ms of 180000 ms, +15000 seeks to 180000; at 5000 ms, -10000 seeks to 0.
    player.seekTo(clamped)
}

/**
 * Formats the remote handling mode for logging, with the per-command
 * overrides in key order when the mode is HYBRID, followed by the seek
 * increments.
 */
internal fun remoteHandlingLogFields(
    config: PlayerConfig,
    policy: LegacyPolicy = LegacyPolicy(),
): String =
    buildString {
        // Enum name lowercased, e.g. HYBRID logs as "hybrid".
        append("handling=").append(policy.remoteControlHandling.name.lowercase())
        if (policy.remoteControlHandling == RemoteControlHandling.HYBRID) {
            append(" perCommand=")
            // Sorted by key so the log line is the same whatever the map's iteration order.
            append(
                policy.perCommandHandling
                    .toSortedMap()
                    .entries
                    .joinToString(",") { "${it.key}:${it.value.name.lowercase()}" },
            )
        }
        // Increments come from the config, not the policy, and are always appended.
        append(" seekBackMs=").append(config.seekBackIncrementMs)
        append(" seekForwardMs=").append(config.seekForwardIncrementMs)
    }
