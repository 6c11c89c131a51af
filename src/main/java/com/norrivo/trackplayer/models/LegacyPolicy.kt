/*
 * Holds how remote control commands are routed: a global mode plus per-command overrides that
 * matter only in hybrid mode. withCommands derives a new policy from a bridge map, and handlingFor
 * resolves one command against it. toBundle and fromBundle carry the policy through a Bundle using
 * enum names, falling back to native for anything unreadable.
 */
package com.norrivo.trackplayer.models

import android.os.Bundle
import com.facebook.react.bridge.ReadableMap

data class LegacyPolicy(
  val remoteControlHandling: RemoteControlHandling = RemoteControlHandling.NATIVE,
  val perCommandHandling: Map<String, RemoteControlHandling> = emptyMap()
) {

  fun handlingFor(command: PlayerCommand): RemoteControlHandling {
    // Only hybrid mode consults the per-command map; a command whose value has no entry there
    // resolves to native.
    return if (remoteControlHandling == RemoteControlHandling.HYBRID) {
      perCommandHandling[command.value] ?: RemoteControlHandling.NATIVE
    } else {
      remoteControlHandling
    }
  }

  /**
   * Apply a `commands` map onto this policy.
   * `handling` switches the mode; `perCommandHandling` overrides for specific commands (read only when handling is hybrid).
   */
  fun withCommands(commands: ReadableMap): LegacyPolicy {
    // A missing or unrecognised handling value keeps the current mode rather than resetting it.
    val handling = when (commands.getString("handling")) {
      "hybrid" -> RemoteControlHandling.HYBRID
      "native" -> RemoteControlHandling.NATIVE
      "" -> RemoteControlHandling.JS
      else -> this.remoteControlHandling
    }
    // A supplied override map replaces the old one wholesale; otherwise the old map is kept, even
    // when the new mode is not hybrid and handlingFor will ignore it.
    val perCommand =
      if (handling == RemoteControlHandling.HYBRID && commands.hasKey("perCommandHandling")) {
        val map = mutableMapOf<String, RemoteControlHandling>()
        // If the key exists but holds no map, the overrides become empty.
        commands.getMap("perCommandHandling")?.let { perMap ->
          val iterator = perMap.keySetIterator()
          while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            map[key] = when (perMap.getString(key)) {
              "" -> RemoteControlHandling.JS
              "native" -> RemoteControlHandling.NATIVE
              // Anything else is treated as native.
              else -> RemoteControlHandling.NATIVE
            }
          }
        }
        map
      } else {
        this.perCommandHandling
      }
    return LegacyPolicy(remoteControlHandling = handling, perCommandHandling = perCommand)
  }

  fun toBundle(): Bundle {
    return Bundle().apply {
      putString("handling", remoteControlHandling.name)
      putBundle("perCommandHandling", Bundle().apply {
        perCommandHandling.forEach { putString(it.key, it.value.name) }
      })
    }
  }

  companion object {
    /**
     * Reads the names written by toBundle; a missing or unknown name for the mode or for any
     * command becomes native.
     */
    fun fromBundle(bundle: Bundle): LegacyPolicy {
      val remoteControlHandling =
        RemoteControlHandling.entries.firstOrNull { it.name == bundle.getString("handling") }
          ?: RemoteControlHandling.NATIVE
      val perCommandHandling =
        bundle.getBundle("perCommandHandling")?.let { perCommand ->
          perCommand.keySet().associateWith { key ->
            RemoteControlHandling.entries.firstOrNull { it.name == perCommand.getString(key) }
              ?: RemoteControlHandling.NATIVE
          }
        } ?: emptyMap()
      return LegacyPolicy(remoteControlHandling, perCommandHandling)
    }
  }
}
