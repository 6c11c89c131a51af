/*
 * Wraps the ExoPlayer for the media session so that transport calls from controllers pass through
 * the service's remote-command handling before they reach the player. Play, pause, stop, next,
 * previous, seek and skip calls become closures handed to handleRemoteCommand, which runs them
 * natively or sends an event to JS. Prepare and seekToDefaultPosition may instead be held in the
 * service's playPreparations until a later play() runs them. Each seek that does run is reported
 * to livePositionGuard, whose position also answers getCurrentPosition, and session listeners are
 * mirrored into sessionPlayerListeners so the service can push new seek increments to them.
 */
package com.norrivo.trackplayer

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.RemoteNextEvent
import com.norrivo.trackplayer.models.RemotePauseEvent
import com.norrivo.trackplayer.models.RemotePlayEvent
import com.norrivo.trackplayer.models.RemotePreviousEvent
import com.norrivo.trackplayer.models.RemoteSeekEvent
import com.norrivo.trackplayer.models.RemoteSkipBackwardEvent
import com.norrivo.trackplayer.models.RemoteSkipForwardEvent
import com.norrivo.trackplayer.models.RemoteStopEvent

/**
 * Player handed to the media session: routes transport commands through
 * [TrackPlayerPlaybackService.handleRemoteCommand] and reports positions
 * through the service's live position guard.
 */
class ServiceForwardingPlayer(
    private val player: Player,
    private val service: TrackPlayerPlaybackService,
) : ForwardingPlayer(player) {
    /**
     * The listener is also recorded in the service's set, so updateCommands can tell session
     * listeners about changed seek increments directly.
     */
    override fun addListener(listener: Player.Listener) {
        super.addListener(listener)
        service.sessionPlayerListeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        super.removeListener(listener)
        service.sessionPlayerListeners.remove(listener)
    }

    /**
     * Controllers see the guarded position, the same value the service uses for progress events
     * and progress sync.
     */
    override fun getCurrentPosition(): Long = service.livePositionGuard.reportedPositionMs(player)

    /**
     * Both queue-replacing overloads clear the ended play intent first, so the check still sees
     * the player's state from before the new items are set.
     */
    override fun setMediaItems(mediaItems: List<MediaItem>, resetPosition: Boolean) {
        clearEndedPlayIntent()
        super.setMediaItems(mediaItems, resetPosition)
    }

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        clearEndedPlayIntent()
        super.setMediaItems(mediaItems, startIndex, startPositionMs)
    }

    /**
     * When an untagged controller loads a queue into an ended player whose
     * legacy owner handles "play", drops playWhenReady so the new queue
     * doesn't start by itself.
     */
    private fun clearEndedPlayIntent() {
        // controllerForCurrentRequest is null outside a controller's request, so calls from inside
        // the process return here unchanged.
        val controller = service.mediaSession?.controllerForCurrentRequest ?: return
        if (ControllerOwner.from(controller.connectionHints) != null) return
        if (player.playbackState != Player.STATE_ENDED) return
        if (service.legacyOwner?.second?.remoteCommands?.handles("play") != true) return
        player.playWhenReady = false
    }

    override fun play() {
        // Removes the PLAY_PAUSE entry that onPlayerCommandRequest recorded for this controller,
        // so the set keeps only requests that are not yet handled.
        service.consumeRemotePlayerCommand(Player.COMMAND_PLAY_PAUSE)

        // Preparations deferred for this controller run first; a declined one skips playback.
        val controller = service.mediaSession?.controllerForCurrentRequest
        // Taken out of the map before handling, so the held preparations can't also run for a
        // later play; if the press goes to JS and the closure never runs, they are dropped.
        val preparations = service.playPreparations.remove(controller)

        service.handleRemoteCommand(PlayerCommand.PLAY_PAUSE, RemotePlayEvent()) {
            // Runs the preparations in order and stops at the first one that returns false. With
            // none held, playback goes ahead. Example: [prepare → true, seekToDefault → false]
            // skips handlePlay.
            val prepared = preparations?.all { it() } ?: true
            if (!prepared) return@handleRemoteCommand
            service.handlePlay(player)
        }
    }

    override fun prepare() {
        // When the service holds this prepare for a following play, the held closure checks again
        // that the player is still idle when it finally runs.
        val ran = service.deferPlayPreparation(Player.COMMAND_PREPARE) {
            if (player.playbackState == Player.STATE_IDLE) super.prepare()
        }
        // Nothing was held (no remote play preparation, or neither a router nor JS policy handles
        // play), so prepare now.
        if (!ran) super.prepare()
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        service.consumeRemotePlayerCommand(Player.COMMAND_PLAY_PAUSE)

        // The start/cancel bookkeeping and the flag change are bundled so the remote path can run
        // or skip them together; passing false clears held preparations for every controller.
        val apply = {
            if (playWhenReady) {
                service.requestPlaybackStart()
            } else {
                service.cancelPlaybackStart()
            }
            player.playWhenReady = playWhenReady
        }

        // Untagged controllers go through remote command handling.
        val controller = service.mediaSession?.controllerForCurrentRequest
        // A null controller means a call from inside the process; it is treated like a tagged one
        // and applied directly.
        val fromUntaggedController = controller != null && ControllerOwner.from(controller.connectionHints) == null

        if (fromUntaggedController) {
            val event: EmitEvent = if (playWhenReady) RemotePlayEvent() else RemotePauseEvent()
            // checkController is false because the untagged check has already been made above.
            service.handleRemoteCommand(PlayerCommand.PLAY_PAUSE, event, false, apply)
        } else {
            apply()
        }
    }

    override fun pause() {
        service.consumeRemotePlayerCommand(Player.COMMAND_PLAY_PAUSE)
        service.handleRemoteCommand(PlayerCommand.PLAY_PAUSE, RemotePauseEvent()) {
            super.pause()
        }
    }

    override fun stop() {
        service.handleRemoteCommand(PlayerCommand.STOP, RemoteStopEvent()) {
            service.handleStop(player)
        }
    }

    override fun seekTo(positionMs: Long) {
        // The event carries seconds: 90500 ms becomes 90.5.
        service.handleRemoteCommand(PlayerCommand.SEEK, RemoteSeekEvent(positionMs / 1000.0)) {
            super.seekTo(positionMs)
            service.livePositionGuard.onSeek(player)
        }
    }

    /**
     * This overload and the index or default-position overloads bypass remote handling and go
     * straight to the player, but they still update the guard.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        super.seekTo(mediaItemIndex, positionMs)
        service.livePositionGuard.onSeek(player)
    }

    override fun seekToDefaultPosition() {
        val apply = {
            super.seekToDefaultPosition()
            service.livePositionGuard.onSeek(player)
        }
        // The held seek applies only if the player is ended at the moment the play decides;
        // otherwise it does nothing.
        val ran = service.deferPlayPreparation(Player.COMMAND_SEEK_TO_DEFAULT_POSITION) {
            if (player.playbackState == Player.STATE_ENDED) apply()
        }
        if (!ran) apply()
    }

    override fun seekToDefaultPosition(mediaItemIndex: Int) {
        super.seekToDefaultPosition(mediaItemIndex)
        service.livePositionGuard.onSeek(player)
    }

    override fun seekToNextMediaItem() {
        service.handleRemoteCommand(PlayerCommand.NEXT, RemoteNextEvent()) {
            super.seekToNextMediaItem()
            service.livePositionGuard.onSeek(player)
        }
    }

    override fun seekToNext() {
        // With checkController=false, even calls from the module's own controller or from no
        // controller go through the router and legacy policy, unlike seekToNextMediaItem.
        service.handleRemoteCommand(PlayerCommand.NEXT, RemoteNextEvent(), false) {
            super.seekToNext()
            service.livePositionGuard.onSeek(player)
        }
    }

    override fun seekToPreviousMediaItem() {
        service.handleRemoteCommand(PlayerCommand.PREVIOUS, RemotePreviousEvent()) {
            super.seekToPreviousMediaItem()
            service.livePositionGuard.onSeek(player)
        }
    }

    override fun seekToPrevious() {
        service.handleRemoteCommand(PlayerCommand.PREVIOUS, RemotePreviousEvent(), false) {
            super.seekToPrevious()
            service.livePositionGuard.onSeek(player)
        }
    }

    /**
     * Uses a default PlayerConfig's increments while the service has no loaded config.
     */
    override fun getSeekForwardIncrement(): Long = (service.playerConfig ?: PlayerConfig()).seekForwardIncrementMs

    override fun getSeekBackIncrement(): Long = (service.playerConfig ?: PlayerConfig()).seekBackIncrementMs

    override fun seekForward() {
        // Read once, so the event's seconds and the applied offset agree: 15000 ms gives 15.0 in
        // the event and +15000 ms to seekByOffset.
        val incrementMs = seekForwardIncrement
        service.handleRemoteCommand(PlayerCommand.SKIP_FORWARD, RemoteSkipForwardEvent(incrementMs / 1000.0)) {
            seekByOffset(player, incrementMs)
            service.livePositionGuard.onSeek(player)
        }
    }

    override fun seekBack() {
        val incrementMs = seekBackIncrement
        service.handleRemoteCommand(PlayerCommand.SKIP_BACKWARD, RemoteSkipBackwardEvent(incrementMs / 1000.0)) {
            // A negative offset; seekByOffset floors the target at 0.
            seekByOffset(player, -incrementMs)
            service.livePositionGuard.onSeek(player)
        }
    }
}
