package com.norrivo.trackplayer.models

import java.util.concurrent.ConcurrentHashMap

/** Request headers per media URI, sent on that URI's HTTP requests. */
object MediaHeaders {
  private val headers = ConcurrentHashMap<String, Map<String, String>>()

  /** Replaces the headers of [uri]; an item without headers leaves those already set alone. */
  fun put(uri: String, values: Map<String, String>) {
    if (values.isNotEmpty()) headers[uri] = values
  }

  operator fun get(uri: String): Map<String, String> = headers[uri] ?: emptyMap()

  fun clear() = headers.clear()
}
