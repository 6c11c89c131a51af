/*
 * Runs playback as a media3 library service. onCreate builds a cache-backed ExoPlayer, wraps it in
 * ServiceForwardingPlayer and builds the library session, and onDestroy tears these down again in
 * a fixed order. Commands arrive by three routes: remote transport calls through the forwarding
 * player into handleRemoteCommand, "trackplayer."-prefixed custom commands into onCustomCommand,
 * and browse and queue requests through LibraryCallback, which serves BrowseTreeRepository's
 * trees. Player changes leave as JS events through PlayerEvents, while the sleep timer and
 * progress ticks run as runnables on the main handler. The background executor runs only preload
 * copies and progress-sync POSTs.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionResult
import com.norrivo.trackplayer.extensions.emitEvent
import com.norrivo.trackplayer.models.BrowseMediaItem
import com.norrivo.trackplayer.models.BrowseRefreshRequestedEvent
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.IsPlayingEvent
import com.norrivo.trackplayer.models.LegacyPolicy
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.MediaItemExtras
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.MediaMetadataEvent
import com.norrivo.trackplayer.models.PlaybackErrorEvent
import com.norrivo.trackplayer.models.PlaybackStateEvent
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.ProgressUpdateEvent
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.RemoteControlHandling
import com.norrivo.trackplayer.models.RemotePauseEvent
import com.norrivo.trackplayer.models.RemotePlayEvent
import com.norrivo.trackplayer.models.SleepTimerTriggeredEvent
import com.norrivo.trackplayer.models.StreamMetadataExtractor
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.Arguments
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * Emits a QueueChanged event only when the reason is
 * TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED; other timeline reasons are
 * suppressed.
 */
internal fun emitQueueChangedForTimelineReason(reason: Int, emit: (QueueChangedEvent) -> Unit) {
    // Example: TIMELINE_CHANGE_REASON_SOURCE_UPDATE, such as a duration becoming known, emits
    // nothing.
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
    // Reads position and duration from the player it is given. Example: 10000 + (−15000) with a
    // duration of 60000 gives −5000, the cap leaves it unchanged, and the floor makes it 0.
    val targetMs = player.currentPosition + offsetMs
    val durationMs = player.duration
    val clamped =
        if (durationMs != androidx.media3.common.C.TIME_UNSET) {
            targetMs.coerceAtMost(durationMs)
        } else {
            targetMs
        }.coerceAtLeast(0L)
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
        // Only the lowercased enum name is written. The per-command pairs are sorted by key and
        // joined as "key:mode" with commas, and the two increments always follow.
        append("handling=").append(policy.remoteControlHandling.name.lowercase())
        if (policy.remoteControlHandling == RemoteControlHandling.HYBRID) {
            append(" perCommand=")
            append(
                policy.perCommandHandling
                    .toSortedMap()
                    .entries
                    .joinToString(",") { "${it.key}:${it.value.name.lowercase()}" },
            )
        }
        append(" seekBackMs=").append(config.seekBackIncrementMs)
        append(" seekForwardMs=").append(config.seekForwardIncrementMs)
    }

/**
 * The media3 library service that plays for the module, remote controls and media browsers: an
 * ExoPlayer behind [ServiceForwardingPlayer], a MediaLibrarySession serving the browse tree, and the
 * player's events handed to JS through EventBroker.
 */
class TrackPlayerPlaybackService : MediaLibraryService() {
    /**
     * Iteration works on a snapshot, so listeners added or removed while updateCommands loops over
     * them don't disturb the loop.
     */
    internal val sessionPlayerListeners: MutableSet<Player.Listener> = java.util.concurrent.CopyOnWriteArraySet()
    internal val livePositionGuard = LivePositionGuard()
    /**
     * Filled by deferPlayPreparation and drained by ServiceForwardingPlayer.play for the same
     * controller. cancelPlaybackStart clears it entirely, and onDisconnected clears one
     * controller's entry.
     */
    internal val playPreparations = mutableMapOf<MediaSession.ControllerInfo?, MutableList<() -> Boolean>>()
    internal var mediaSession: MediaLibrarySession? = null
    /**
     * Reloaded in onCreate, in updateCommands and on "update_progress_sync_headers"; readers fall
     * back to a default PlayerConfig while it is null.
     */
    internal var playerConfig: PlayerConfig? = null
    /** The module's controller and its owner, set when that controller connects. */
    internal var legacyOwner: Pair<MediaSession.ControllerInfo, ControllerOwner>? = null

    private lateinit var player: ExoPlayer
    /** Every read, the player's and preloads', goes through the shared cache with the item's headers. */
    private lateinit var dataSources: CacheDataSource.Factory
    /**
     * Main-looper handler for the sleep and progress ticks and for preload completions.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Called on each updateCommands, so the button labels are read again every time the commands
     * change.
     */
    private val buttonLabels: (Context) -> MediaButtonLabels = MediaButtonLabelsFromReference(MediaButtonLabels)
    private val background: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Keyed by URI, each entry holds the writer (for cancelling) and its future. An entry exists
     * while that URI's preload runs, which is what makes preload skip duplicates.
     */
    private val preloads = mutableMapOf<String, Pair<CacheWriter, Future<*>>>()
    /**
     * Player commands that each untagged controller requested through the session and that no
     * handler has consumed yet. deferPlayPreparation uses them to tell a standalone prepare or
     * seek from one that comes with a play.
     */
    private val remoteRequests = mutableMapOf<MediaSession.ControllerInfo, MutableSet<Int>>()
    private var legacyPolicy = LegacyPolicy()
    /**
     * This instance's value of the companion counter, given to the remote command router when it
     * binds.
     */
    private var epoch = 0L
    /**
     * Elapsed-realtime deadline of a running time-based sleep timer; null when none is running.
     */
    private var sleepDeadlineMs: Long? = null
    /**
     * Fade length in ms, counted back from the deadline; 0 means no fade.
     */
    private var sleepFadeMs = 0L
    /**
     * Index of the item after which a media-item sleep timer pauses; null when none is set.
     */
    private var sleepItemIndex: Int? = null
    /**
     * Volume captured when the fade starts and restored by cancelSleepTimer.
     */
    private var volumeBeforeFade: Float? = null
    /**
     * Elapsed-realtime time of the last BrowseRefreshRequested event, used to throttle these
     * events.
     */
    private var lastRefreshRequestMs: Long? = null

    override fun onCreate() {
        super.onCreate()
        // The counter is shared across instances in the process, so a recreated service gets a
        // new, larger value (1, 2, ...).
        epoch = ++serviceEpochs
        playerConfig = PlayerConfig().load(this)
        // Headers are looked up by each request's URI when the source opens, so headers stored for
        // a URL apply to both playback and preloads.
        val upstream = ResolvingDataSource.Factory(DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory())) { spec ->
            spec.withAdditionalHeaders(MediaHeaders[spec.uri.toString()])
        }
        // Reads go through the process-wide cache, and the upstream is fetched only for data the
        // cache doesn't hold.
        dataSources = CacheDataSource.Factory().setCache(cache(this)).setUpstreamDataSourceFactory(upstream)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSources))
            .setHandleAudioBecomingNoisy(true)
            .build()
        // Registered on the raw player, so this service's own listener is not part of
        // sessionPlayerListeners.
        player.addListener(PlayerEvents())
        // mediaSession must be set before updateCommands runs, because that method returns early
        // while it is null.
        mediaSession = MediaLibrarySession.Builder(this, ServiceForwardingPlayer(player, this), LibraryCallback()).build()
        // Each committed tree change notifies browsers once per changed parent, with its child
        // count; onDestroy clears the hook.
        BrowseTreeRepository.onCommitted = { changes ->
            changes.forEach { (parentId, count) -> mediaSession?.notifyChildrenChanged(parentId, count, null) }
        }
        // Starts with the default legacy policy; the module's controller can replace it later
        // through "update_commands".
        updateCommands(LegacyPolicy())
    }

    /**
     * Every controller gets the same session; LibraryCallback.onConnect decides what each one may
     * do.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    override fun onDestroy() {
        // Callbacks and timers stop first, so no tick or tree callback reaches a released player.
        // cancelSleepTimer still writes the player's volume, so it must run before player.release,
        // and the session is released before the player it wraps.
        BrowseTreeRepository.onCommitted = null
        cancelSleepTimer()
        main.removeCallbacksAndMessages(null)
        // Cancelling the writers ends running preloads; shutdown lets tasks already submitted
        // finish but accepts no new ones.
        preloads.values.forEach { it.first.cancel() }
        background.shutdown()
        legacyOwner?.second?.remoteCommands?.cancel(legacyOwner?.second)
        mediaSession?.release()
        mediaSession = null
        player.release()
        // Releases the process-wide cache, so the next instance's onCreate opens a fresh one.
        releaseCache()
        super.onDestroy()
    }

    /** What native playback does on play: prepares an idle player, restarts an ended one, plays. */
    internal fun handlePlay(player: Player) {
        Util.handlePlayButtonAction(player)
    }

    internal fun handleStop(player: Player) {
        player.stop()
        // Clears the guard's state together with the stop, so it doesn't carry over into the next
        // playback.
        livePositionGuard.clear()
    }

    /**
     * Runs [action] natively, or hands the press to JS: through the module's RemoteCommandRouter when
     * its handlers take the command, else as the legacy policy says. With [checkController] a call
     * that isn't a remote controller's request (none, or the module's own) simply runs.
     */
    internal fun handleRemoteCommand(
        command: PlayerCommand,
        event: EmitEvent,
        checkController: Boolean = true,
        action: () -> Unit,
    ) {
        // Without checkController, calls from the module's own controller or from no controller
        // also reach the router and policy below.
        if (checkController) {
            val controller = mediaSession?.controllerForCurrentRequest
            // A null controller is a direct call, and a controller whose hints give an owner is
            // the module's own; both run the action natively.
            if (controller == null || ControllerOwner.from(controller.connectionHints) != null) return action()
        }
        val router = legacyOwner?.second?.remoteCommands
        val name = routedName(command, event)
        // The router must both claim the name and accept the routing; otherwise the press falls
        // through to the policy. Example: a router that handles "pause" but returns false from
        // route leaves the press to the legacy policy.
        if (router != null && router.handles(name) && router.route(name, event, action)) return
        // Any handling other than JS runs natively here.
        if (legacyPolicy.handlingFor(command) != RemoteControlHandling.JS) return action()
        // JS handling is wanted but no usable React context exists, so the press is recorded with
        // EventBroker and also run natively, which keeps it from having no effect.
        if (!EventBroker.hasUsableReactContext(this)) {
            EventBroker.recordColdRemoteFallback(this, event)
            return action()
        }
        // Only the event is emitted; the native action is not run on this path.
        emitEvent(event)
    }

    /**
     * Holds a preparation (prepare, seek to default position) that a remote controller's play request
     * brings along, until JS or the native default decides that play. Returns false when nothing is held.
     */
    internal fun deferPlayPreparation(command: Int, action: () -> Unit): Boolean {
        // No controller request, or the module's own controller: nothing is held and the caller
        // applies the preparation now.
        val controller = mediaSession?.controllerForCurrentRequest ?: return false
        if (ControllerOwner.from(controller.connectionHints) != null) return false
        // A preparation the controller asked for by itself is not part of a play.
        if (remoteRequests[controller]?.remove(command) == true) return false
        val router = legacyOwner?.second?.remoteCommands
        val preparation: () -> Boolean = when {
            // guardDefault wraps the action, and its Boolean result decides whether play() goes
            // on.
            router != null && router.handles("play") -> router.guardDefault(action)
            // Under JS policy the preparation always runs and always lets play continue.
            legacyPolicy.handlingFor(PlayerCommand.PLAY_PAUSE) == RemoteControlHandling.JS -> { { action(); true } }
            else -> return false
        }
        // Appended in arrival order; play() runs them in that order.
        playPreparations.getOrPut(controller) { mutableListOf() }.add(preparation)
        return true
    }

    /** Forgets the current controller's pending request for [command], once it is being handled. */
    internal fun consumeRemotePlayerCommand(command: Int) {
        mediaSession?.controllerForCurrentRequest?.let { remoteRequests[it]?.remove(command) }
    }

    /** A start asked for through playWhenReady: an idle player is prepared, an ended one restarts. */
    internal fun requestPlaybackStart() {
        // An idle player is prepared and an ended one seeks to its default position; at most one
        // applies, since prepare moves the player off STATE_IDLE.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
    }

    internal fun cancelPlaybackStart() {
        // Drops held preparations for every controller, not just the one making the request.
        playPreparations.clear()
    }

    /**
     * Play and pause share PLAY_PAUSE, so the event type picks the router name; every other
     * command uses its value.
     */
    private fun routedName(command: PlayerCommand, event: EmitEvent) = when (event) {
        is RemotePlayEvent -> "play"
        is RemotePauseEvent -> "pause"
        else -> command.value
    }

    /**
     * The policy and config are stored before the null-session check, so both are current even
     * while no session exists.
     */
    private fun updateCommands(policy: LegacyPolicy) {
        legacyPolicy = policy
        val config = PlayerConfig().load(this).also { playerConfig = it }
        val session = mediaSession ?: return
        // Only untagged controllers get the trimmed player commands; the module's own controller
        // keeps what onConnect gave it.
        session.connectedControllers.forEach { controller ->
            if (ControllerOwner.from(controller.connectionHints) == null) {
                session.setAvailableCommands(controller, MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS, remotePlayerCommands(config))
            }
        }
        val labels = buttonLabels(this)
        // Seek buttons appear only for the enabled skip commands, back before forward; with
        // neither enabled, the list is empty.
        session.setMediaButtonPreferences(
            buildList {
                if (PlayerCommand.SKIP_BACKWARD in config.availableCommands) {
                    add(CommandButton.Builder(CommandButton.ICON_SKIP_BACK).setPlayerCommand(Player.COMMAND_SEEK_BACK).setDisplayName(labels.seekBack).build())
                }
                if (PlayerCommand.SKIP_FORWARD in config.availableCommands) {
                    add(CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD).setPlayerCommand(Player.COMMAND_SEEK_FORWARD).setDisplayName(labels.seekForward).build())
                }
            },
        )
        // Session listeners are told the new increments directly, because the forwarding player
        // reads them from playerConfig rather than from ExoPlayer.
        sessionPlayerListeners.forEach {
            it.onSeekBackIncrementChanged(config.seekBackIncrementMs)
            it.onSeekForwardIncrementChanged(config.seekForwardIncrementMs)
        }
        Log.d("TrackPlayer", "[RNTP-COMMANDS] source=session capabilities=${config.availableCommands.joinToString(",") { it.value }} ${remoteHandlingLogFields(config, policy)}")
    }

    private fun remotePlayerCommands(config: PlayerConfig): Player.Commands {
        // Starts from Media3's default player commands and removes those for each PlayerCommand
        // missing from config.availableCommands. Example: leaving out NEXT removes both
        // COMMAND_SEEK_TO_NEXT and COMMAND_SEEK_TO_NEXT_MEDIA_ITEM.
        val builder = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
        PlayerCommand.entries.filterNot { it in config.availableCommands }.forEach { command ->
            when (command) {
                PlayerCommand.PLAY_PAUSE -> builder.remove(Player.COMMAND_PLAY_PAUSE)
                PlayerCommand.STOP -> builder.remove(Player.COMMAND_STOP)
                PlayerCommand.NEXT -> builder.removeAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                PlayerCommand.PREVIOUS -> builder.removeAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                PlayerCommand.SEEK -> builder.remove(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                PlayerCommand.SKIP_FORWARD -> builder.remove(Player.COMMAND_SEEK_FORWARD)
                PlayerCommand.SKIP_BACKWARD -> builder.remove(Player.COMMAND_SEEK_BACK)
            }
        }
        return builder.build()
    }

    private fun onCustomCommand(name: String, args: Bundle) {
        // Names arrive with the "trackplayer." prefix already removed, and unknown names do
        // nothing. seek_by takes seconds, so 2.5 becomes 2500 ms.
        when (name) {
            "update_commands" -> updateCommands(LegacyPolicy.fromBundle(args))
            "play" -> handlePlay(player)
            "pause" -> player.pause()
            "stop" -> handleStop(player)
            "seek_to" -> player.seekTo(args.getLong("positionMs"))
            "seek_by" -> seekByOffset(player, (args.getDouble("offsetSeconds") * 1000).toLong())
            "seek_to_next" -> player.seekToNext()
            "seek_to_previous" -> player.seekToPrevious()
            "seek_to_live_edge" -> player.seekToDefaultPosition()
            "sleep_after_time" -> sleepAfterTime(args.getDouble("seconds"), args.getDouble("fadeOutSeconds"))
            "sleep_after_media_item" -> sleepAfterMediaItem(args.getInt("index"))
            "cancel_sleep_timer" -> cancelSleepTimer()
            "preload" -> args.getString("uri")?.let(::preload)
            "cancel_preload" -> args.getString("uri")?.let { preloads.remove(it)?.first?.cancel() }
            "update_progress_sync_headers" -> playerConfig = PlayerConfig().load(this)
        }
        // Every name starting with "seek", seek_to_live_edge included, notifies the guard after
        // the command has run.
        if (name.startsWith("seek")) livePositionGuard.onSeek(player)
    }

    // Sleep timer: its state is kept in TrackPlayerPrefs for getSleepTimer while it runs.

    private fun sleepAfterTime(seconds: Double, fadeOutSeconds: Double) {
        // Any running timer, whether time- or item-based, is cancelled first, which restores the
        // volume and clears the stored state.
        cancelSleepTimer()
        // Example: 300 s gives a deadline of now + 300000 ms; a negative fade becomes 0, which
        // turns fading off.
        sleepDeadlineMs = now() + (seconds * 1000).toLong()
        sleepFadeMs = (fadeOutSeconds * 1000).toLong().coerceAtLeast(0L)
        // The first tick runs at once, so the state is stored without waiting for a delay.
        sleepTick.run()
    }

    private val sleepTick: Runnable = object : Runnable {
        override fun run() {
            // A cancelled timer has a null deadline, which ends the chain of ticks.
            val deadline = sleepDeadlineMs ?: return
            val remainingMs = deadline - now()
            // fireSleepTimer pauses first and then cancels, which restores the volume from before
            // the fade.
            if (remainingMs <= 0) return fireSleepTimer()
            // The fade scales linearly from the captured volume. Example: a 10000 ms fade with
            // 2500 ms left and a captured volume of 0.8 gives 0.2. When sleepFadeMs is 0 this
            // branch never runs, so there is no division by zero.
            if (remainingMs < sleepFadeMs) {
                // Captured on the first fading tick only, so later ticks scale from the same base.
                val volume = volumeBeforeFade ?: player.volume.also { volumeBeforeFade = it }
                player.volume = volume * remainingMs / sleepFadeMs
            }
            writeSleepState(JSONObject().put("type", "time").put("remainingSeconds", remainingMs / 1000.0).put("fadeOutSeconds", sleepFadeMs / 1000.0))
            // The next tick is at most SLEEP_TICK_MS away, or exactly at the deadline if that is
            // sooner; with 120 ms left the delay is 120.
            main.postDelayed(this, minOf(remainingMs, SLEEP_TICK_MS))
        }
    }

    private fun sleepAfterMediaItem(index: Int) {
        cancelSleepTimer()
        sleepItemIndex = index
        // Pausing at the end of an item is on only while the target item is current;
        // onMediaItemTransition checks this again on each item change.
        player.pauseAtEndOfMediaItems = player.currentMediaItemIndex == index
        writeSleepState(JSONObject().put("type", "mediaItem").put("index", index))
    }

    private fun fireSleepTimer() {
        // Pausing first means the volume restored by cancelSleepTimer applies to a player that is
        // already paused.
        player.pause()
        cancelSleepTimer()
        emitEvent(SleepTimerTriggeredEvent())
    }

    private fun cancelSleepTimer() {
        main.removeCallbacks(sleepTick)
        sleepDeadlineMs = null
        // The volume is restored only if a fade had started.
        volumeBeforeFade?.let { player.volume = it }
        volumeBeforeFade = null
        // The flag is reset only when a media-item timer was active and left alone otherwise.
        if (sleepItemIndex != null) player.pauseAtEndOfMediaItems = false
        sleepItemIndex = null
        // Removing the stored state marks that no timer is running.
        writeSleepState(null)
    }

    private fun writeSleepState(state: JSONObject?) {
        val prefs = getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, MODE_PRIVATE).edit()
        // apply() writes asynchronously, and a null state removes the key.
        if (state == null) prefs.remove("sleep_timer_state") else prefs.putString("sleep_timer_state", state.toString())
        prefs.apply()
    }

    // Network: preloading into the shared cache and reporting progress to the configured address.

    private fun preload(uri: String) {
        // A preload still running for the same URI is not started twice; once its entry is
        // removed, a later call starts a new one.
        if (preloads.containsKey(uri)) return
        // Caches the first PRELOAD_BYTES (512 KiB) of the URI through the same cache and
        // header-resolving upstream as playback.
        val writer = CacheWriter(dataSources.createDataSource(), DataSpec.Builder().setUri(Uri.parse(uri)).setLength(PRELOAD_BYTES).build(), null, null)
        // The entry is stored in the same statement that submits the task, and the task removes it
        // only through a post to the main handler.
        preloads[uri] = writer to background.submit {
            try {
                writer.cache()
            } catch (e: Exception) {
                // Cancelling the writer also makes cache() throw, so a cancelled preload ends here
                // too and is only logged.
                Log.d("TrackPlayer", "Preload of $uri stopped: ${e.message}")
            }
            // The map is changed on the main handler, not on the worker thread.
            main.post { preloads.remove(uri) }
        }
    }

    private fun syncProgress() {
        // Skipped without a word when there is no config, no URL or no current item.
        val config = playerConfig ?: return
        val url = config.progressSyncUrl ?: return
        val item = player.currentMediaItem ?: return
        // Position is in seconds from the guard; an unknown or non-positive duration, such as
        // TIME_UNSET, is sent as JSON null.
        val body = JSONObject()
            .put("mediaId", item.mediaId)
            .put("position", livePositionGuard.reportedPositionMs(player) / 1000.0)
            .put("duration", player.duration.takeIf { it > 0 }?.let { it / 1000.0 } ?: JSONObject.NULL)
            .toString()
        // The body is built on the calling thread, so it reflects the player's state right now;
        // only the network I/O runs in the background.
        background.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                config.progressSyncHeaders.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode sends the request and waits for the status; the value
                // itself is discarded.
                connection.responseCode
                connection.disconnect()
            } catch (e: Exception) {
                // A failure is only logged, and the next attempt comes at the next sync interval.
                Log.d("TrackPlayer", "Progress sync failed: ${e.message}")
            }
        }
    }

    /** Progress events and progress-sync reports, each on its own interval. */
    private val progressTick: Runnable = object : Runnable {
        // Elapsed-realtime time when the next progress event is due; 0 makes the first run emit at
        // once.
        private var nextEventMs = 0L
        // Time of the last sync; starting at 0, the first check measures from boot.
        private var lastSyncMs = 0L

        override fun run() {
            val config = playerConfig ?: PlayerConfig()
            val eventIntervalMs = config.progressUpdateIntervalMs
            // A null interval turns progress events off.
            if (eventIntervalMs != null && now() >= nextEventMs) {
                nextEventMs = now() + eventIntervalMs
                emitEvent(ProgressUpdateEvent(livePositionGuard.reportedPositionMs(player) / 1000.0, player.duration.coerceAtLeast(0) / 1000.0, player.bufferedPosition / 1000.0, player.currentMediaItemIndex))
            }
            // The sync interval counts only when a URL is configured.
            val syncIntervalMs = config.progressSyncIntervalMs.takeIf { config.progressSyncUrl != null }
            if (syncIntervalMs != null && now() - lastSyncMs >= syncIntervalMs) {
                lastSyncMs = now()
                syncProgress()
            }
            // Schedules the earliest time due among the enabled tasks, or checks again in 1 s when
            // none is enabled. Example: next event at 5000 and last sync at 2000 with a 10000
            // interval gives 5000.
            val dueMs = listOfNotNull(eventIntervalMs?.let { nextEventMs }, syncIntervalMs?.let { lastSyncMs + it }).minOrNull() ?: (now() + 1000L)
            // Reschedules only while playing; onIsPlayingChanged restarts the tick when playback
            // resumes.
            if (player.isPlaying) main.postDelayed(this, dueMs - now())
        }
    }

    /**
     * Elapsed realtime, so deadlines and intervals don't shift when the wall clock changes.
     */
    private fun now() = android.os.SystemClock.elapsedRealtime()

    private inner class PlayerEvents : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            emitEvent(PlaybackStateEvent(playbackStateString(playbackState)))
            // Media-item sleep: the timer fires when the queue ends while the target item is
            // current.
            if (playbackState == Player.STATE_ENDED && sleepItemIndex == player.currentMediaItemIndex) fireSleepTimer()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            emitEvent(IsPlayingEvent(isPlaying))
            // Removed first so at most one chain of ticks runs; on resume, posting runs a tick at
            // once.
            main.removeCallbacks(progressTick)
            if (isPlaying) main.post(progressTick)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // A pause at the end of an item fires a pending media-item sleep timer.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && sleepItemIndex != null) fireSleepTimer()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            livePositionGuard.onMediaItemTransition(player)
            // Pausing at the end of items is turned on only when the new current item is the sleep
            // target.
            sleepItemIndex?.let { player.pauseAtEndOfMediaItems = player.currentMediaItemIndex == it }
            // The index comes from the player, since the callback passes only the item.
            emitEvent(mediaItemTransitionEvent(mediaItem, player.currentMediaItemIndex, reason))
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            // Only non-null fields go into the map; metadata that has just a title gives {title}.
            emitEvent(MediaMetadataEvent(Arguments.createMap().apply {
                mediaMetadata.title?.let { putString("title", it.toString()) }
                mediaMetadata.artist?.let { putString("artist", it.toString()) }
                mediaMetadata.albumTitle?.let { putString("albumTitle", it.toString()) }
                mediaMetadata.artworkUri?.let { putString("artworkUrl", it.toString()) }
            }))
        }

        override fun onMetadata(metadata: Metadata) {
            // Emitted only when the extractor returns an event.
            StreamMetadataExtractor.extract(metadata)?.let { emitEvent(it) }
        }

        override fun onPlayerError(error: PlaybackException) {
            emitEvent(PlaybackErrorEvent(classifyPlaybackError(error), error.message))
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            emitQueueChangedForTimelineReason(reason) { emitEvent(it) }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Every discontinuity goes to the guard; the positions and the reason are not used.
            livePositionGuard.onPositionDiscontinuity(player)
        }
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Untagged controllers are accepted with the default session and library commands and
            // with player commands trimmed to the config, but without the custom commands.
            val owner = ControllerOwner.from(controller.connectionHints)
                ?: return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS)
                    .setAvailablePlayerCommands(remotePlayerCommands(playerConfig ?: PlayerConfig()))
                    .build()
            // The most recent tagged controller becomes the legacy owner and replaces any earlier
            // one.
            legacyOwner = controller to owner
            // Binds the router to this service and its epoch.
            owner.remoteCommands?.bind(owner, this@TrackPlayerPlaybackService, epoch)
            val commands = SessionCommands.Builder()
            // Each custom name is offered as "trackplayer.<name>", and onCustomCommand strips the
            // prefix again.
            CUSTOM_COMMANDS.forEach { commands.add(SessionCommand("trackplayer.$it", Bundle.EMPTY)) }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .build()
        }

        override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) {
            // The legacy owner is cleared only if this is the controller that set it.
            if (legacyOwner?.first == controller) legacyOwner = null
            playPreparations.remove(controller)
            remoteRequests.remove(controller)
        }

        override fun onPlayerCommandRequest(session: MediaSession, controller: MediaSession.ControllerInfo, playerCommand: Int): Int {
            // Only untagged controllers are recorded, and every request is accepted.
            if (ControllerOwner.from(controller.connectionHints) == null) remoteRequests.getOrPut(controller) { mutableSetOf() }.add(playerCommand)
            return SessionResult.RESULT_SUCCESS
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // The command runs synchronously, and success is reported whatever the name was.
            onCustomCommand(customCommand.customAction.removePrefix("trackplayer."), args)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            ReactRuntimeBootCoordinator.requestLibraryRootRuntime(this@TrackPlayerPlaybackService)
            val nowMs = BrowseRefreshClock()
            // At most one refresh event per BROWSE_REFRESH_INTERVAL_MS (60 s). Example: roots
            // requested at 0, 30 s and 70 s emit at 0 and 70 s. The root is returned at once
            // either way.
            if (lastRefreshRequestMs.let { it == null || nowMs - it >= BROWSE_REFRESH_INTERVAL_MS }) {
                lastRefreshRequestMs = nowMs
                emitEvent(BrowseRefreshRequestedEvent("library-root"))
            }
            return Futures.immediateFuture(LibraryResult.ofItem(browsable(ROOT_ID, null), params))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The root lists categories as browsable items. Any other id resolves to a category's
            // items, or else to an item's children; if neither exists, the result is BAD_VALUE.
            val tree = BrowseTreeRepository.snapshot(this@TrackPlayerPlaybackService)
            val children = when (parentId) {
                ROOT_ID -> tree.categories.map { browsable(it.mediaId, it.title) }
                else -> (tree.findCategory(parentId)?.items ?: tree.findItem(parentId)?.children)?.map(::browseItem)
            } ?: return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            // Page bounds are clamped to the list size, so a page past the end gives an empty
            // list, not an error. Example: 25 children with pageSize 10 gives 20..25 for page 2
            // and 25..25 for page 3.
            val from = (page * pageSize).coerceAtMost(children.size)
            val to = (from + pageSize).coerceAtMost(children.size)
            return Futures.immediateFuture(LibraryResult.ofItemList(children.subList(from, to), params))
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Items are looked up in the current and previous trees, but categories only in the
            // current one.
            val item = findBrowseItem(mediaId)?.let(::browseItem)
                ?: BrowseTreeRepository.snapshot(this@TrackPlayerPlaybackService).findCategory(mediaId)?.let { browsable(it.mediaId, it.title) }
            return Futures.immediateFuture(
                item?.let { LibraryResult.ofItem(it, null) } ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE),
            )
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            // Items that already carry a URI pass through unchanged; others are resolved by
            // mediaId into playable items, and unknown ids are dropped.
            return Futures.immediateFuture(
                mediaItems.mapNotNull { item -> if (item.localConfiguration != null) item else findBrowseItem(item.mediaId)?.let(::playableItem) }
                    .toMutableList(),
            )
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Only a single item without a URI is expanded: the queue becomes its playable
            // siblings, starting at its index and keeping the requested position. Several items,
            // an item with a URI, or an id found in neither tree go to the default handling.
            val chosen = mediaItems.singleOrNull()?.takeIf { it.localConfiguration == null }
            val siblings = chosen?.let { browseTrees().firstNotNullOfOrNull { tree -> tree.findPlayableSiblings(it.mediaId) } }
                ?: return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs)
            val (items, index) = siblings
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(items.map(::playableItem), index, startPositionMs),
            )
        }
    }

    /**
     * The current tree, then the one before the last update: a browser may still show, and play from, a
     * listing it fetched before that update.
     */
    private fun browseTrees() = listOfNotNull(BrowseTreeRepository.snapshot(this), BrowseTreeRepository.previousSnapshot())

    private fun findBrowseItem(mediaId: String) = browseTrees().firstNotNullOfOrNull { it.findItem(mediaId) }

    private fun browsable(mediaId: String, title: String?) = MediaItem.Builder()
        .setMediaId(mediaId)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).build())
        .build()

    private fun browseItem(item: BrowseMediaItem): MediaItem =
        if (item.isPlayable()) playableItem(item) else browsable(item.mediaId, item.title)

    /**
     * url falls back to mediaId, and isLive defaults to false.
     */
    private fun playableItem(item: BrowseMediaItem): MediaItem {
        val playable = TrackPlayerMediaItem(
            url = item.url ?: item.mediaId,
            mediaId = item.mediaId,
            title = item.title,
            artist = item.artist,
            albumTitle = item.albumTitle,
            artworkUrl = item.artworkUrl,
            duration = item.duration,
            isLive = item.isLive ?: false,
        ).asMediaItem(this)
        // Keeps the item's browsable flag and merges its extras over the built item's extras, so
        // the item's values win on equal keys.
        val metadata = playable.mediaMetadata.buildUpon()
            .setIsBrowsable(item.isBrowsable())
            .setExtras(Bundle(playable.mediaMetadata.extras).apply { putAll(MediaItemExtras.toBundle(item.extras)) })
            .build()
        return playable.buildUpon().setMediaMetadata(metadata).build()
    }

    companion object {
        const val ROOT_ID = "trackplayer_root"
        private const val PRELOAD_BYTES = 512L * 1024L
        private const val SLEEP_TICK_MS = 250L
        private const val BROWSE_REFRESH_INTERVAL_MS = 60_000L
        /**
         * The cache is capped at 256 MiB, and the least recently used content is evicted beyond
         * that.
         */
        private const val CACHE_BYTES = 256L * 1024L * 1024L
        private val CUSTOM_COMMANDS = listOf(
            "update_commands", "play", "pause", "stop", "seek_to", "seek_by", "seek_to_next", "seek_to_previous",
            "seek_to_live_edge", "sleep_after_time", "sleep_after_media_item", "cancel_sleep_timer", "preload",
            "cancel_preload", "update_progress_sync_headers",
        )
        /**
         * Shared by every instance in the process, and each onCreate increments it.
         */
        private var serviceEpochs = 0L

        /** The cache every player and preload reads through; null until first used. */
        @Volatile
        var sharedCache: SimpleCache? = null
            private set

        /**
         * Synchronized so that concurrent first calls create a single SimpleCache, since
         * SimpleCache refuses a second instance on the same folder.
         */
        @Synchronized
        internal fun cache(context: Context): SimpleCache = sharedCache ?: SimpleCache(
            File(context.applicationContext.cacheDir, "trackplayer"),
            LeastRecentlyUsedCacheEvictor(CACHE_BYTES),
            StandaloneDatabaseProvider(context.applicationContext),
        ).also { sharedCache = it }

        @Synchronized
        private fun releaseCache() {
            // After release, the next cache() call builds a new instance.
            sharedCache?.release()
            sharedCache = null
        }

        /**
         * Opens the cache if needed and then removes every resource; the keys are copied first, so
         * removing entries doesn't change the set being iterated.
         */
        fun clearCache(context: Context) {
            val cache = cache(context)
            cache.keys.toList().forEach(cache::removeResource)
        }
    }
}
