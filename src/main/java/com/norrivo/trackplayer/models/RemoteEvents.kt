/*
 * Remote-control events for JS: the base class carries a type and an empty payload, and each
 * subclass fixes the type. Only seek and the two skips add a number.
 */
package com.norrivo.trackplayer.models

/** Remote control presses handed to JS when JS handles the command. */
open class RemoteEvent(override val type: EmitEventType) : EmitEvent {
  override fun pairs() = emptyArray<Pair<String, Any?>>()
}

class RemotePlayEvent : RemoteEvent(EmitEventType.REMOTE_PLAY)

class RemotePauseEvent : RemoteEvent(EmitEventType.REMOTE_PAUSE)

class RemoteNextEvent : RemoteEvent(EmitEventType.REMOTE_NEXT)

class RemotePreviousEvent : RemoteEvent(EmitEventType.REMOTE_PREVIOUS)

class RemoteStopEvent : RemoteEvent(EmitEventType.REMOTE_STOP)

/**
 * position is the single payload key, and writableMapOf sends it as a double.
 */
class RemoteSeekEvent(private val position: Double) : RemoteEvent(EmitEventType.REMOTE_SEEK) {
  override fun pairs() = arrayOf<Pair<String, Any?>>("position" to position)
}

/**
 * The skip events share the key interval and are told apart only by their type.
 */
class RemoteSkipForwardEvent(private val interval: Double) : RemoteEvent(EmitEventType.REMOTE_SKIP_FORWARD) {
  override fun pairs() = arrayOf<Pair<String, Any?>>("interval" to interval)
}

class RemoteSkipBackwardEvent(private val interval: Double) : RemoteEvent(EmitEventType.REMOTE_SKIP_BACKWARD) {
  override fun pairs() = arrayOf<Pair<String, Any?>>("interval" to interval)
}
