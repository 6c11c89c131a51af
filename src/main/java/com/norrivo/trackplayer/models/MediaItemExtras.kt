package com.norrivo.trackplayer.models

import android.os.Bundle
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** An item's "extras" (strings, numbers, booleans) kept as JSON and handed to media browsers as a Bundle. */
object MediaItemExtras {
  fun parseJson(map: ReadableMap): JsonObject? {
    if (!map.hasKey("extras") || map.isNull("extras")) return null
    val values = map.getMap("extras")?.toHashMap() ?: return null
    return JsonObject(
      values.mapNotNull { (key, value) ->
        when (value) {
          is String -> key to JsonPrimitive(value)
          // Numbers from JS arrive as Double: whole ones are kept whole, for getInt/getLong readers.
          is Number -> key to JsonPrimitive(value.toDouble().let { d -> d.toLong().takeIf { it.toDouble() == d } ?: d })
          is Boolean -> key to JsonPrimitive(value)
          else -> null
        }
      }.toMap(),
    )
  }

  fun toBundle(extras: JsonObject?): Bundle = Bundle().apply {
    extras?.forEach { (key, element) ->
      val value = element as? JsonPrimitive ?: return@forEach
      when {
        value.isString -> putString(key, value.content)
        value.booleanOrNull != null -> putBoolean(key, value.booleanOrNull!!)
        value.longOrNull != null -> value.longOrNull!!.let { if (it.toInt().toLong() == it) putInt(key, it.toInt()) else putLong(key, it) }
        value.doubleOrNull != null -> putDouble(key, value.doubleOrNull!!)
      }
    }
  }
}
