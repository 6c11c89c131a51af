/*
 * Names every kind of event that can be emitted, each mapped to a fixed string made of event.
 * followed by a kebab-case name. EmitEvent types such as BrowseRefreshRequestedEvent expose one of
 * these constants through type, so changing a string changes the name the event carries.
 */
package com.norrivo.trackplayer.models

enum class EmitEventType(
    val value: String,
) {
    PLAYBACK_STATE_CHANGED("event.playback-state-changed"),
    IS_PLAYING_CHANGED("event.is-playing-changed"),
    MEDIA_ITEM_TRANSITION("event.media-item-transition"),
    MEDIA_METADATA_CHANGED("event.media-metadata-changed"),
    METADATA_RECEIVED("event.metadata-received"),
    PLAYBACK_ERROR("event.playback-error"),
    QUEUE_CHANGED("event.queue-changed"),
    REMOTE_PLAY("event.remote-play"),
    REMOTE_COMMAND("event.remote-command"),
    REMOTE_PAUSE("event.remote-pause"),
    REMOTE_NEXT("event.remote-next"),
    REMOTE_PREVIOUS("event.remote-previous"),
    REMOTE_STOP("event.remote-stop"),
    REMOTE_SEEK("event.remote-seek"),
    REMOTE_SKIP_FORWARD("event.remote-skip-forward"),
    REMOTE_SKIP_BACKWARD("event.remote-skip-backward"),
    PLAYBACK_PROGRESS_UPDATED("event.playback-progress-updated"),
    SLEEP_TIMER_TRIGGERED("event.sleep-timer-triggered"),
    /**
     * BrowseRefreshRequestedEvent returns this constant as its type.
     */
    BROWSE_REFRESH_REQUESTED("event.browse-refresh-requested"),
}
