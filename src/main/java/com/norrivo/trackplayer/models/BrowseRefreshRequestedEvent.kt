/*
 * Carries one field, source, which is the only key-value pair this event exposes.
 */
package com.norrivo.trackplayer.models

data class BrowseRefreshRequestedEvent(
    val source: String,
) : EmitEvent {
    override val type = EmitEventType.BROWSE_REFRESH_REQUESTED

    override fun pairs() = arrayOf<Pair<String, Any?>>("source" to source)
}
