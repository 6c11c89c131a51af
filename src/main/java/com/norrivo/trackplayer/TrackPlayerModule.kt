package com.norrivo.trackplayer

import android.content.Context
import android.util.Log
import androidx.media3.common.Player
import com.norrivo.trackplayer.models.PlayerConfig
import com.facebook.react.bridge.ReadableMap

internal inline fun addToPlayerAndPrepareIfInitiallyEmpty(
    player: Player,
    addedItemCount: Int,
    add: () -> Unit,
) {
    val shouldPrepare = player.mediaItemCount == 0 && addedItemCount > 0
    add()
    if (shouldPrepare) {
        player.prepare()
    }
}

internal inline fun resolveExplicitPreloadUri(
    item: ReadableMap,
    resolveUrl: () -> String?,
): String? {
    if (item.hasKey("isLive") && !item.isNull("isLive") && item.getBoolean("isLive")) {
        Log.d("TrackPlayer", "Skipping preload for live item")
        return null
    }
    return resolveUrl()
}

internal fun storeSetupConfig(
    context: Context,
    map: ReadableMap,
): PlayerConfig {
    val config =
        PlayerConfig.update(context) {
            PlayerConfig
                .fromReadableMap(map)
                .withRemoteControlFrom(it)
        }
    val runId = NativePlaybackDiagnostics.runId(context)
    Log.d(
        "TrackPlayer",
        "[RNTP-COMMANDS] runId=${runId ?: "-"} source=setup capabilities=${config.availableCommands.joinToString(",") { it.value }} ${config.remoteHandlingLogFields()}",
    )
    return config
}
