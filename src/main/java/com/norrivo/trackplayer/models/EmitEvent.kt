package com.norrivo.trackplayer.models

/** An event for JS: its type names the event, pairs() gives the payload's keys and values. */
interface EmitEvent {
  val type: EmitEventType

  fun pairs(): Array<Pair<String, Any?>>
}
