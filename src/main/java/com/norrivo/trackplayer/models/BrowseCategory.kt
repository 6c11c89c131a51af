package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

/** A top-level node under the library root, holding its items. */
@Serializable
data class BrowseCategory(
  val mediaId: String,
  val title: String,
  val items: List<BrowseMediaItem> = emptyList(),
)
