package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** An item of the browse tree: playable when it has a url, browsable when it has children. */
@Serializable
data class BrowseMediaItem(
  val mediaId: String,
  val url: String? = null,
  val title: String? = null,
  val artist: String? = null,
  val albumTitle: String? = null,
  val artworkUrl: String? = null,
  val duration: Double? = null,
  val isLive: Boolean? = null,
  val extras: JsonObject? = null,
  val children: List<BrowseMediaItem>? = null,
) {
  fun isPlayable() = url != null

  fun isBrowsable() = children != null
}
