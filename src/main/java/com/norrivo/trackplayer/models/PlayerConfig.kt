package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Player settings from setupPlayer and setCommands, kept as JSON in the TrackPlayerPrefs preferences
 * so the service and a later process read the same values.
 */
@Serializable
data class PlayerConfig(
  val availableCommands: List<PlayerCommand> = PlayerCommand.entries,
  val seekForwardIncrementMs: Long = 15_000L,
  val seekBackIncrementMs: Long = 15_000L,
  val progressUpdateIntervalMs: Long? = null,
  val autoStartJs: Boolean = false,
  val castReceiverAppId: String? = null,
  val progressSyncUrl: String? = null,
  val progressSyncIntervalMs: Long = 10_000L,
  val progressSyncHeaders: Map<String, String> = emptyMap(),
) {
  fun load(context: Context): PlayerConfig = read(context) ?: this

  /** Remote control settings (set by setCommands) carried over from [previous]. */
  fun withRemoteControlFrom(previous: PlayerConfig) =
    copy(
      availableCommands = previous.availableCommands,
      seekForwardIncrementMs = previous.seekForwardIncrementMs,
      seekBackIncrementMs = previous.seekBackIncrementMs,
    )

  /** Applies setCommands' capabilities and jump intervals (seconds); absent keys keep their value. */
  fun withCommands(commands: ReadableMap) =
    copy(
      availableCommands =
        commands.takeIf { it.hasKey("capabilities") }?.getArray("capabilities")?.let { names ->
          (0 until names.size()).mapNotNull { i -> PlayerCommand.entries.find { it.value == names.getString(i) } }
        } ?: availableCommands,
      seekForwardIncrementMs = commands.millis("forwardJumpInterval") ?: seekForwardIncrementMs,
      seekBackIncrementMs = commands.millis("backwardJumpInterval") ?: seekBackIncrementMs,
    )

  companion object {
    private const val KEY = "player_config"
    private val json = Json { ignoreUnknownKeys = true }

    private fun prefs(context: Context) = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)

    private fun read(context: Context): PlayerConfig? =
      prefs(context).getString(KEY, null)?.let { runCatching { json.decodeFromString<PlayerConfig>(it) }.getOrNull() }

    /** Replaces the stored config with [transform] of it (defaults when none is stored) and returns the result. */
    @Synchronized
    fun update(context: Context, transform: (PlayerConfig) -> PlayerConfig): PlayerConfig {
      val updated = transform(read(context) ?: PlayerConfig())
      prefs(context).edit().putString(KEY, json.encodeToString(updated)).commit()
      return updated
    }

    /** setupPlayer's data; intervals are in seconds. */
    fun fromReadableMap(map: ReadableMap): PlayerConfig {
      val sync = map.takeIf { it.hasKey("progressSync") }?.getMap("progressSync")
      val headers = sync?.takeIf { it.hasKey("headers") }?.getMap("headers")?.toHashMap()?.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }?.toMap()
      return PlayerConfig(
        progressUpdateIntervalMs = map.millis("progressUpdateEventInterval"),
        autoStartJs = map.hasKey("autoStartJs") && map.getBoolean("autoStartJs"),
        castReceiverAppId = map.takeIf { it.hasKey("castReceiverAppId") }?.getString("castReceiverAppId"),
        progressSyncUrl = sync?.takeIf { it.hasKey("url") }?.getString("url"),
        progressSyncIntervalMs = sync?.millis("interval") ?: 10_000L,
        progressSyncHeaders = headers ?: emptyMap(),
      )
    }

    private fun ReadableMap.millis(key: String): Long? =
      if (hasKey(key) && !isNull(key)) (getDouble(key) * 1000).toLong() else null
  }
}
