/*
 * Carries a media item transition as an emittable event whose pairs always include index and
 * reason, adding item only when it is non-null.
 */
package com.norrivo.trackplayer.models

data class MediaItemTransitionEvent(
  val item: Any?,
  val index: Int,
  val reason: String,
) : EmitEvent {
  override val type = EmitEventType.MEDIA_ITEM_TRANSITION

  override fun pairs() =
    mutableListOf<Pair<String, Any?>>(
      "index" to index,
      "reason" to reason,
    )
      .also { if (item != null) it.add("item" to item) }
      .toTypedArray()
}
