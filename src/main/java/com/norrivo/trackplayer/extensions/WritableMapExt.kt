package com.norrivo.trackplayer.extensions

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

/** Builds a JS map from pairs: strings, numbers, booleans, nulls and maps or arrays already built for JS. */
fun writableMapOf(vararg pairs: Pair<String, Any?>): WritableMap =
  Arguments.createMap().apply {
    for ((key, value) in pairs) {
      when (value) {
        null -> putNull(key)
        is String -> putString(key, value)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Number -> putDouble(key, value.toDouble())
        is ReadableMap -> putMap(key, value)
        is ReadableArray -> putArray(key, value)
        else -> putString(key, value.toString())
      }
    }
  }
