/*
 * Event payloads for JS: each class fixes its EmitEventType and returns its fields as key/value
 * pairs, the shape writableMapOf takes.
 */
package com.norrivo.trackplayer.models

class PlaybackStateEvent(private val state: String) : EmitEvent {
  override val type = EmitEventType.PLAYBACK_STATE_CHANGED

  override fun pairs() = arrayOf<Pair<String, Any?>>("state" to state)
}

class IsPlayingEvent(private val isPlaying: Boolean) : EmitEvent {
  override val type = EmitEventType.IS_PLAYING_CHANGED

  override fun pairs() = arrayOf<Pair<String, Any?>>("isPlaying" to isPlaying)
}

/**
 * metadata is untyped, so writableMapOf decides how it travels: a ReadableMap goes as a map, null
 * as null, and an unmatched object as its toString.
 */
class MediaMetadataEvent(private val metadata: Any?) : EmitEvent {
  override val type = EmitEventType.MEDIA_METADATA_CHANGED

  override fun pairs() = arrayOf<Pair<String, Any?>>("metadata" to metadata)
}

/**
 * A null message becomes an explicit null entry, not a missing key.
 */
class PlaybackErrorEvent(private val kind: String, private val message: String?) : EmitEvent {
  override val type = EmitEventType.PLAYBACK_ERROR

  override fun pairs() = arrayOf<Pair<String, Any?>>("kind" to kind, "message" to message)
}

/**
 * There is no payload, because the event type alone tells JS the queue changed.
 */
class QueueChangedEvent : EmitEvent {
  override val type = EmitEventType.QUEUE_CHANGED

  override fun pairs() = emptyArray<Pair<String, Any?>>()
}

/**
 * index is an Int, so writableMapOf writes it with putInt, while the three Doubles go through
 * putDouble.
 */
class ProgressUpdateEvent(
  private val position: Double,
  private val duration: Double,
  private val buffered: Double,
  private val index: Int,
) : EmitEvent {
  override val type = EmitEventType.PLAYBACK_PROGRESS_UPDATED

  override fun pairs() =
    arrayOf<Pair<String, Any?>>("position" to position, "duration" to duration, "buffered" to buffered, "index" to index)
}

class SleepTimerTriggeredEvent : EmitEvent {
  override val type = EmitEventType.SLEEP_TIMER_TRIGGERED

  override fun pairs() = emptyArray<Pair<String, Any?>>()
}

/**
 * Unlike the others here, this is a data class, so two events with the same fields compare equal.
 */
data class MetadataReceivedEvent(
  val title: String?,
  val artist: String?,
  val album: String?,
  val artworkUri: String?,
  val genre: String?,
) : EmitEvent {
  override val type = EmitEventType.METADATA_RECEIVED

  override fun pairs() =
    arrayOf<Pair<String, Any?>>(
      "title" to title,
      "artist" to artist,
      "album" to album,
      "artworkUri" to artworkUri,
      "genre" to genre,
    )
}
