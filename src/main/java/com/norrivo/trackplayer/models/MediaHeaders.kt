package com.norrivo.trackplayer.models

import java.util.concurrent.ConcurrentHashMap

/** Request headers per media URI, sent on that URI's HTTP requests. */
object MediaHeaders {
  private val headers = ConcurrentHashMap<String, Map<String, String>>()

  fun put(uri: String, values: Map<String, String>) {
    if (values.isEmpty()) headers.remove(uri) else headers[uri] = values
  }

  operator fun get(uri: String): Map<String, String> = headers[uri] ?: emptyMap()

  fun clear() = headers.clear()
}
