/*
 * Converts a queue item between three forms: the JS map, media3's MediaItem and the map sent back
 * to JS. asMediaItem resolves the url, records its headers in MediaHeaders, and stores isLive and
 * the headers in the metadata extras under private keys; fromMediaItem reads those keys back to
 * rebuild the item. fromReadableMap parses what JS sends, and toWritableMap returns the same field
 * names.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap

/** A queue item as JS describes it; duration is in seconds. */
data class TrackPlayerMediaItem(
  val url: String,
  val mediaId: String? = null,
  val title: String? = null,
  val artist: String? = null,
  val albumTitle: String? = null,
  val artworkUrl: String? = null,
  val duration: Double? = null,
  val isLive: Boolean = false,
  val headers: Map<String, String> = emptyMap(),
) {
  /** The player's item; relative urls resolve against the app, and the headers are kept for the item's requests. */
  fun asMediaItem(context: Context): MediaItem {
    val uri = resolveAssetUrl(context, url)
    // MediaHeaders ignores an empty map, so an item without headers keeps any headers set earlier
    // for the same uri.
    MediaHeaders.put(uri, headers)
    val extras = Bundle().apply {
      // fromMediaItem reads these two entries back through IS_LIVE and HEADERS, so both sides must
      // use the same keys.
      putBoolean(IS_LIVE, isLive)
      putBundle(HEADERS, Bundle().apply { headers.forEach { (k, v) -> putString(k, v) } })
    }
    // Seconds become milliseconds, truncated: a duration of 2.5 gives 2500.
    val metadata = MediaMetadata.Builder()
      .setTitle(title)
      .setArtist(artist)
      .setAlbumTitle(albumTitle)
      .setArtworkUri(artworkUrl?.let(Uri::parse))
      .setDurationMs(duration?.let { (it * 1000).toLong() })
      .setIsPlayable(true)
      .setIsBrowsable(false)
      .setExtras(extras)
      .build()
    // Without a mediaId, the resolved uri becomes the id. fromMediaItem drops it again because it
    // equals the uri, so a null mediaId survives the round trip.
    return MediaItem.Builder()
      .setMediaId(mediaId ?: uri)
      .setUri(uri)
      .setMediaMetadata(metadata)
      .build()
  }

  /**
   * Absent optional fields are left out rather than sent as null, and headers only appear when
   * there are some.
   */
  fun toWritableMap(): WritableMap = Arguments.createMap().apply {
    putString("url", url)
    mediaId?.let { putString("mediaId", it) }
    title?.let { putString("title", it) }
    artist?.let { putString("artist", it) }
    albumTitle?.let { putString("albumTitle", it) }
    artworkUrl?.let { putString("artworkUrl", it) }
    duration?.let { putDouble("duration", it) }
    putBoolean("isLive", isLive)
    if (headers.isNotEmpty()) putMap("headers", Arguments.createMap().apply { headers.forEach { (k, v) -> putString(k, v) } })
  }

  companion object {
    private const val IS_LIVE = "trackplayer.isLive"
    private const val HEADERS = "trackplayer.headers"

    /** "url" is a string or a map with "uri" (what a bundled asset resolves to in JS). */
    fun fromReadableMap(map: ReadableMap): TrackPlayerMediaItem {
      // When url is a map, its uri entry is used; a map without one, or a null string, ends in the
      // exception below.
      val url = when (map.getDynamic("url").type) {
        ReadableType.Map -> map.getMap("url")?.getString("uri")
        else -> map.getString("url")
      } ?: throw IllegalArgumentException("A media item needs a url")
      // A missing or null key gives null instead of an error.
      fun string(key: String) = if (map.hasKey(key) && !map.isNull(key)) map.getString(key) else null
      return TrackPlayerMediaItem(
        url = url,
        mediaId = string("mediaId"),
        title = string("title"),
        artist = string("artist"),
        albumTitle = string("albumTitle"),
        artworkUrl = string("artworkUrl"),
        duration = if (map.hasKey("duration") && !map.isNull("duration")) map.getDouble("duration") else null,
        isLive = map.hasKey("isLive") && !map.isNull("isLive") && map.getBoolean("isLive"),
        headers = if (map.hasKey("headers") && !map.isNull("headers")) {
          // Header values that are not strings are dropped.
          map.getMap("headers")!!.toHashMap().mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
        } else {
          emptyMap()
        },
      )
    }

    fun fromMediaItem(item: MediaItem): TrackPlayerMediaItem {
      val metadata = item.mediaMetadata
      val extras = metadata.extras
      // The uri comes from the local configuration, else from the request metadata; when neither
      // has one, the mediaId is used as the url.
      val uri = item.localConfiguration?.uri?.toString() ?: item.requestMetadata.mediaUri?.toString()
      return TrackPlayerMediaItem(
        url = uri ?: item.mediaId,
        mediaId = item.mediaId.takeIf { it != uri && it.isNotEmpty() },
        title = metadata.title?.toString(),
        artist = metadata.artist?.toString(),
        albumTitle = metadata.albumTitle?.toString(),
        artworkUrl = metadata.artworkUri?.toString(),
        duration = metadata.durationMs?.let { it / 1000.0 },
        isLive = extras?.getBoolean(IS_LIVE) ?: false,
        headers = extras?.getBundle(HEADERS)?.let { b -> b.keySet().associateWith { b.getString(it).orEmpty() } } ?: emptyMap(),
      )
    }

    /**
     * A url with a scheme is used as it is, an absolute path is a local file, and anything else names a
     * raw resource bundled with the app (how release builds ship JS assets).
     */
    fun resolveAssetUrl(context: Context, url: String): String = when {
      Uri.parse(url).scheme != null -> url
      url.startsWith("/") -> Uri.fromFile(java.io.File(url)).toString()
      else -> "android.resource://${context.packageName}/raw/$url"
    }
  }
}
