/*
 * Turns a set of stream metadata entries into a single MetadataReceivedEvent. extract lets every
 * entry fill one shared MediaMetadata builder, then applies ICY-specific handling: the title is
 * re-normalised through normalizeIcyText, and when no artist exists the title is split by
 * parseStreamTitle. It returns null when no field was found.
 */
package com.norrivo.trackplayer.models

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.icy.IcyInfo

object StreamMetadataExtractor {
  fun extract(metadata: Metadata): MetadataReceivedEvent? {
    var streamUrl: String? = null
    val builder = MediaMetadata.Builder()

    for (i in 0 until metadata.length()) {
      val entry = metadata[i]
      entry.populateMediaMetadata(builder)

      // An ICY title replaces whatever the entry's own populate call set, and the last non-empty
      // ICY url seen wins.
      if (entry is IcyInfo) {
        entry.title?.let {
          builder.setTitle(normalizeIcyText(it))
        }

        val url = entry.url
        if (!url.isNullOrEmpty()) {
          streamUrl = url
        }
      }
    }

    val mediaMetadata = builder.build()

    var title = mediaMetadata.title?.toString()
    var artist = mediaMetadata.artist?.toString()

    if (artist == null && title != null) {
      val (parsedTitle, parsedArtist) = parseStreamTitle(title)
      title = parsedTitle
      artist = parsedArtist
    }

    val album = mediaMetadata.albumTitle?.toString()
    // Without artwork from the metadata, the ICY stream url fills the artwork field.
    val artwork = mediaMetadata.artworkUri?.toString() ?: streamUrl
    val genre = mediaMetadata.genre?.toString()

    // Returns null rather than an event with every field empty.
    if (title == null && artist == null && album == null && artwork == null && genre == null) {
      return null
    }

    return MetadataReceivedEvent(
      title = title,
      artist = artist,
      album = album,
      artworkUri = artwork,
      genre = genre,
    )
  }

  /**
   * Decode an ICY StreamTitle string into a (title, artist) pair.
   * Expects the `Artist - Title` convention, split on the first ` - `.
   */
  fun parseStreamTitle(raw: String): Pair<String?, String?> {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return Pair(null, null)

    val separator = trimmed.indexOf(" - ")
    // Only the first separator splits, so "Band - Song - Live" gives artist "Band" and title "Song
    // - Live"; a side left empty after trimming becomes null.
    return if (separator >= 0) {
      val artist = trimmed.substring(0, separator).trim()
      val title = trimmed.substring(separator + 3).trim()
      Pair(title.ifEmpty { null }, artist.ifEmpty { null })
    } else {
      Pair(trimmed, null)
    }
  }

  /**
   * Normalize ICY metadata strings containing characters in the C1 control range
   * (U+0080-U+009F) by mapping them through the Windows-1252 table.
   */
  fun normalizeIcyText(raw: String): String {
    // Fast path returns the input unchanged when no C1 character is present.
    if (raw.none { it.code in 0x80..0x9F }) return raw
    return raw.map { c ->
      val code = c.code
      // The table index is the offset from 0x80, so U+0085 reads entry 5 of the 32.
      if (code in 0x80..0x9F) WINDOWS_1252_C1[code - 0x80] else c
    }.joinToString("")
  }

  /** Map of Windows-1252 codepoints U+0080-U+009F to their Unicode equivalents */
  private val WINDOWS_1252_C1 = charArrayOf(
    '\u20AC', '\u0081', '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
    '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', '\u008D', '\u017D', '\u008F',
    '\u0090', '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
    '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', '\u009D', '\u017E', '\u0178',
  )
}
