/*
 * Boot reasons; trigger is the text logged for a starting boot.
 */
package com.norrivo.trackplayer

internal enum class RuntimeBootDemand(val trigger: String) {
    PLAYBACK_EVENT_BACKLOG("event-backlog"),
    LIBRARY_ROOT("library-root")
}
