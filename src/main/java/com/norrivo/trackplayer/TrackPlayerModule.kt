/*
 * Bridges React Native calls to a Media3 session hosted by TrackPlayerPlaybackService. setupPlayer
 * stores the setup config and connects a MediaController through the injectable connector.
 * Commands are handed to controller.enqueue, either as direct Player calls or as custom
 * SessionCommands whose arguments travel in a Bundle. Synchronous getters read player state
 * through sync, which first gives already queued bridge calls a short window to run. The
 * invalidated flag, set in invalidate, makes later setupPlayer and setRemoteHandlers calls return
 * early; remote command routing, the browse tree and the stored sleep-timer state are delegated to
 * their own helpers.
 */
package com.norrivo.trackplayer

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.LegacyPolicy
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlaybackErrorEvent
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

/**
 * Reads the queue size before add runs, because afterwards the count is no longer zero. Example:
 * an empty queue gaining 3 items prepares once after the add; a queue of 2 gaining 3 does not
 * prepare; an empty queue gaining 0 items does not prepare either.
 */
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

/**
 * Returns null for items marked live so they are never preloaded; otherwise the result comes from
 * resolveUrl. Being inline lets the lambda run in the caller's scope.
 */
internal inline fun resolveExplicitPreloadUri(
    item: ReadableMap,
    resolveUrl: () -> String?,
): String? {
    // All three checks must pass, so getBoolean is read only when isLive is present and non-null;
    // a false or absent flag falls through to resolveUrl.
    if (item.hasKey("isLive") && !item.isNull("isLive") && item.getBoolean("isLive")) {
        Log.d("TrackPlayer", "Skipping preload for live item")
        return null
    }
    return resolveUrl()
}

/**
 * Builds a PlayerConfig from the setup map and keeps the remote-control settings of the config
 * that PlayerConfig.update passes in as it. Logs the resulting capabilities and returns the new
 * config.
 */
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
    // runId may be null, in which case the log line prints "-" in its place.
    val runId = NativePlaybackDiagnostics.runId(context)
    Log.d(
        "TrackPlayer",
        "[RNTP-COMMANDS] runId=${runId ?: "-"} source=setup capabilities=${config.availableCommands.joinToString(",") { it.value }} ${remoteHandlingLogFields(config)}",
    )
    return config
}

/**
 * The default connector builds an async MediaController bound to the session token of
 * TrackPlayerPlaybackService, with the given connection hints and listener. The parameter lets
 * another future source replace it.
 */
class TrackPlayerModule(
    private val context: ReactApplicationContext,
    private val connector: (Bundle, MediaController.Listener) -> ListenableFuture<MediaController> = { hints, listener ->
        MediaController.Builder(context, SessionToken(context, ComponentName(context, TrackPlayerPlaybackService::class.java)))
            .setConnectionHints(hints)
            .setListener(listener)
            .buildAsync()
    },
) : TrackPlayerSpec(context) {
    companion object {
        const val NAME = "TrackPlayer"
        const val PLAYER_PREFS_NAME = "TrackPlayerPrefs"
    }

    // Connection failures reported by the wrapper are submitted as a PlaybackErrorEvent with the
    // code "controller-connection-failed".
    private val controller =
        MainThreadMediaController(reportError = { message ->
            EventBroker.submit(context, PlaybackErrorEvent("controller-connection-failed", message))
        })
    private val remoteCommands = RemoteCommandRouter(context)
    // Reset on every setup and in invalidate, changed by setCommands, and sent to the session by
    // updateCommands.
    private var legacyPolicy = LegacyPolicy()
    // Volatile so that the write in invalidate is visible to setupPlayer and setRemoteHandlers on
    // whatever thread they run.
    @Volatile private var invalidated = false

    override fun getName() = NAME

    // Loads the stored config, warms the browse tree and tells EventBroker that a React context
    // exists before any bridge method is called.
    override fun initialize() {
        super.initialize()

        PlayerConfig().load(context)
        BrowseTreeRepository.warmUp(context)
        EventBroker.onReactContextAvailable(context)
    }

    // The config is stored at once, while connecting waits for runAfterDestroy. On connect,
    // onControllerReady pushes the current legacy policy, onAsyncReady marks the owner ready and
    // onBeforeRelease revokes it.
    @ReactMethod
    override fun setupPlayer(setupData: ReadableMap) {
        if (invalidated) return

        storeSetupConfig(context, setupData)
        controller.runAfterDestroy {
            // Checked again because the block runs later, and invalidate may have run in between.
            if (invalidated) return@runAfterDestroy
            legacyPolicy = LegacyPolicy()
            // Each connection gets its own owner, so revoking an earlier one through
            // onBeforeRelease leaves this one untouched.
            val owner = ControllerOwner(context, remoteCommands)

            controller.connect(
                create = { listener -> connector(owner.hints, listener) },
                onControllerReady = { updateCommands(it) },
                onAsyncReady = { owner.ready = true },
                onBeforeRelease = { owner.revoke() },
            )
        }
    }

    // Sends the legacy policy as the arguments of a custom command and returns the resulting
    // future.
    private fun updateCommands(controller: MediaController) = controller.sendCustomCommand(
        SessionCommand("trackplayer.update_commands", Bundle.EMPTY),
        legacyPolicy.toBundle(),
    )

    // Transport controls go to the session as custom commands with empty arguments, not as direct
    // Player calls.
    @ReactMethod
    override fun play() {
        controller.enqueue("play") {
            sendCustomCommand(SessionCommand("trackplayer.play", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun seekToLiveEdge() {
        controller.enqueue("seekToLiveEdge") {
            sendCustomCommand(SessionCommand("trackplayer.seek_to_live_edge", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun pause() {
        controller.enqueue("pause") {
            sendCustomCommand(SessionCommand("trackplayer.pause", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun stop() {
        controller.enqueue("stop") {
            sendCustomCommand(SessionCommand("trackplayer.stop", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun seekTo(seconds: Double) {
        controller.enqueue("seekTo") {
            // Seconds become whole milliseconds by truncation: 12.3456 s becomes 12345 ms.
            val args = Bundle().apply { putLong("positionMs", (seconds * 1000).toLong()) }
            sendCustomCommand(SessionCommand("trackplayer.seek_to", Bundle.EMPTY), args)
        }
    }

    @ReactMethod
    override fun seekBy(seconds: Double) {
        controller.enqueue("seekBy") {
            // The offset is sent in seconds, without conversion.
            val args = Bundle().apply { putDouble("offsetSeconds", seconds) }
            sendCustomCommand(SessionCommand("trackplayer.seek_by", Bundle.EMPTY), args)
        }
    }

    @ReactMethod
    override fun skipToNext() {
        controller.enqueue("skipToNext") {
            sendCustomCommand(SessionCommand("trackplayer.seek_to_next", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun skipToPrevious() {
        controller.enqueue("skipToPrevious") {
            sendCustomCommand(SessionCommand("trackplayer.seek_to_previous", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun skipToIndex(index: Double) {
        // The index is truncated by toInt, so 2.7 becomes 2 and -0.5 becomes 0.
        controller.enqueue("skipToIndex", true) {
            val intIndex = index.toInt()

            // The bound is read inside the block, so it reflects the queue when the block runs;
            // out-of-range indices do nothing.
            if (intIndex !in 0 until mediaItemCount) return@enqueue
            seekTo(intIndex, 0)
        }
    }

    @ReactMethod
    override fun retry() {
        controller.enqueue("retry", true) { prepare() }
    }

    @ReactMethod
    override fun clearCache() {
        // Runs on a new named thread so the bridge call returns without waiting for the cache to
        // clear.
        Thread({ TrackPlayerPlaybackService.clearCache(context) }, "trackplayer-clear-cache").start()
    }

    @ReactMethod
    override fun setPlaybackSpeed(rate: Double) {
        controller.enqueue("setPlaybackSpeed", true) {
            setPlaybackSpeed(rate.toFloat())
        }
    }

    @ReactMethod
    override fun setVolume(level: Double) {
        controller.enqueue("setVolume", true) {
            // Clamped to 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
            volume = level.toFloat().coerceIn(0f, 1f)
        }
    }

    @ReactMethod
    override fun setMediaItem(item: ReadableMap) {
        // The map is parsed before enqueueing, so the ReadableMap is not read from inside the
        // queued block.
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(item)
        controller.enqueue("setMediaItem", true) {
            setMediaItem(mediaItem.asMediaItem(context))
            prepare()
        }
    }

    @ReactMethod
    override fun setMediaItems(items: ReadableArray, startIndex: Double) {
        val mediaItems = readableArrayToMediaItems(items)
        // startIndex is truncated and refers to the converted list, in which null entries have
        // already been dropped. Playback starts at position 0.
        val startAt = startIndex.toInt()
        controller.enqueue("setMediaItems", true) {
            setMediaItems(mediaItems, startAt, 0L)
            prepare()
        }
    }

    @ReactMethod
    override fun addMediaItem(item: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(item).asMediaItem(context)
        controller.enqueue("addMediaItem", true) {
            // Prepares only if the queue was empty before this single item was added.
            addToPlayerAndPrepareIfInitiallyEmpty(this, 1) { addMediaItem(mediaItem) }
        }
    }

    @ReactMethod
    override fun addMediaItems(items: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(items)
        controller.enqueue("addMediaItems", true) {
            // An empty array counts as 0 added items, so it never triggers prepare.
            addToPlayerAndPrepareIfInitiallyEmpty(this, mediaItems.size) { addMediaItems(mediaItems) }
        }
    }

    @ReactMethod
    override fun insertMediaItem(index: Double, item: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(item).asMediaItem(context)
        val insertAt = index.toInt()
        controller.enqueue("insertMediaItem", true) {
            addToPlayerAndPrepareIfInitiallyEmpty(this, 1) { addMediaItem(insertAt, mediaItem) }
        }
    }

    @ReactMethod
    override fun insertMediaItems(index: Double, items: ReadableArray) {
        val mediaItems = readableArrayToMediaItems(items)
        val insertAt = index.toInt()
        controller.enqueue("insertMediaItems", true) {
            addToPlayerAndPrepareIfInitiallyEmpty(this, mediaItems.size) { addMediaItems(insertAt, mediaItems) }
        }
    }

    @ReactMethod
    override fun removeMediaItem(index: Double) {
        controller.enqueue("removeMediaItem", true) {
            removeMediaItem(index.toInt())
        }
    }

    @ReactMethod
    override fun removeMediaItems(fromIndex: Double, toIndex: Double) {
        controller.enqueue("removeMediaItems", true) {
            // Per the Player API, fromIndex is inclusive and toIndex exclusive; both are truncated
            // from doubles.
            removeMediaItems(fromIndex.toInt(), toIndex.toInt())
        }
    }

    @ReactMethod
    override fun clear() {
        controller.enqueue("clear", true) {
            clearMediaItems()
        }
    }

    @ReactMethod
    override fun replaceMediaItem(index: Double, item: ReadableMap) {
        val mediaItem = TrackPlayerMediaItem.fromReadableMap(item).asMediaItem(context)
        controller.enqueue("replaceMediaItem", true) {
            replaceMediaItem(index.toInt(), mediaItem)
        }
    }

    @ReactMethod
    override fun moveMediaItem(fromIndex: Double, toIndex: Double) {
        controller.enqueue("moveMediaItem", true) {
            moveMediaItem(fromIndex.toInt(), toIndex.toInt())
        }
    }

    // Merges rather than replaces metadata: populate copies every existing field, and only keys
    // present in the map override them. A present key holding null clears that field. For example,
    // {title:"X"} changes the title and keeps the artist.
    @ReactMethod
    override fun updateMetadata(index: Double, metadata: ReadableMap) {
        controller.enqueue("updateMetadata", true) {
            val intIndex = index.toInt()
            // Out-of-range indices are ignored, as in skipToIndex.
            if (intIndex !in 0 until mediaItemCount) return@enqueue

            val item = getMediaItemAt(intIndex)
            val current = item.mediaMetadata
            val newMetadata = MediaMetadata.Builder()
                .populate(current)
                .apply {
                    if (metadata.hasKey("title")) setTitle(metadata.getString("title"))
                    if (metadata.hasKey("artist")) setArtist(metadata.getString("artist"))
                    if (metadata.hasKey("albumTitle")) setAlbumTitle(metadata.getString("albumTitle"))
                    if (metadata.hasKey("artworkUrl")) {
                        setArtworkUri(metadata.getString("artworkUrl")?.let { Uri.parse(it) })
                    }
                }
                .build()

            // buildUpon keeps the item's URI and other settings and swaps only the metadata.
            replaceMediaItem(intIndex, item.buildUpon().setMediaMetadata(newMetadata).build())
        }
    }

    // Off the main thread, posts an empty task to the native modules queue and waits up to 100 ms
    // for it, so calls queued earlier on that queue can run before state is read. A timeout or a
    // rejected post just skips the wait. It then reads through controller.sync, which hands the
    // block a controller or null.
    private fun <T> sync(block: (MediaController?) -> T): T {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Briefly let already queued native module calls run before reading player state.
            val queue = context.nativeModulesMessageQueueThread
            // Skipped when already on that queue: the posted task could not run until this call
            // returns, so the wait would only use up the full timeout.
            if (queue != null && !queue.isOnThread()) {
                val latch = FutureTask {}
                if (queue.runOnQueue(latch)) {
                    try {
                        latch.get(100, TimeUnit.MILLISECONDS)
                    } catch (_: TimeoutException) {
                    }
                }
            }
        }
        return controller.sync(block)
    }

    // A null controller and STATE_IDLE both fall through to "idle".
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackState(): String = sync { mediaController ->
        when (mediaController?.playbackState) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "idle"
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isPlaying(): Boolean = sync { it?.isPlaying ?: false }

    // All values are in seconds. cached estimates the cached part of the duration from the
    // fraction of bytes cached: 4 MB of 8 MB cached with a duration of 200000 ms gives 100.0.
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getProgress(): WritableMap = sync { mediaController ->
        Arguments.createMap().apply {
            if (mediaController == null) {
                putDouble("position", 0.0)
                putDouble("duration", 0.0)
                putDouble("buffered", 0.0)
                putDouble("cached", 0.0)
                return@apply
            }

            val durationMs = mediaController.duration
            putDouble("position", mediaController.currentPosition / 1000.0)
            putDouble("duration", durationMs / 1000.0)
            putDouble("buffered", mediaController.bufferedPosition / 1000.0)

            val cache = TrackPlayerPlaybackService.sharedCache
            val uri = mediaController.currentMediaItem?.localConfiguration?.uri?.toString()

            // Needs a shared cache, a URI for the current item and a positive duration; otherwise
            // cached is 0.
            if (cache != null && uri != null && durationMs > 0) {
                val metadata = cache.getContentMetadata(uri)
                val total = ContentMetadata.getContentLength(metadata)
                // The content length can be unknown in the cache metadata, and only a positive
                // total is used as a divisor.
                if (total > 0) {
                    val cachedBytes = cache.getCachedBytes(uri, 0, total)
                    putDouble("cached", cachedBytes.toDouble() / total * (durationMs / 1000.0))
                    return@apply
                }
            }

            putDouble("cached", 0.0)
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackSpeed(): Double = sync {
        // With no controller, reports normal speed 1.0.
        it?.playbackParameters?.speed?.toDouble() ?: 1.0
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getVolume(): Double = sync { it?.volume?.toDouble() ?: 1.0 }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItem(): WritableMap? = sync {
        it?.currentMediaItem?.let { item ->
            TrackPlayerMediaItem.fromMediaItem(item).toWritableMap()
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItemIndex(): Double? = sync {
        // Null both when no controller is connected and when the queue is empty, so a stale index
        // is never reported.
        if (it == null || it.mediaItemCount == 0) null else it.currentMediaItemIndex.toDouble()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getQueue(): WritableArray = sync { mediaController ->
        Arguments.createArray().apply {
            if (mediaController == null) return@apply
            // Items are pushed in queue order, so array positions match the indices used by the
            // index-based commands.
            for (i in 0 until mediaController.mediaItemCount) {
                val item = mediaController.getMediaItemAt(i)
                pushMap(TrackPlayerMediaItem.fromMediaItem(item).toWritableMap())
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getRepeatMode(): String = sync {
        // A null controller reports "off".
        when (it?.repeatMode) {
            Player.REPEAT_MODE_ONE -> "one"
            Player.REPEAT_MODE_ALL -> "all"
            else -> "off"
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isShuffleEnabled(): Boolean = sync { it?.shuffleModeEnabled ?: false }

    @ReactMethod
    override fun setRemoteHandlers(registration: String, enabledCommands: ReadableArray) {
        if (invalidated) return

        // Null entries are skipped and duplicates collapse in the set before it goes to the router
        // under the given registration.
        val commands = buildSet {
            for (index in 0 until enabledCommands.size()) {
                enabledCommands.getString(index)?.let(::add)
            }
        }
        remoteCommands.setRegistration(registration, commands)
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun acceptRemoteCommand(id: String, registration: String, accept: Boolean): Boolean = remoteCommands.accept(id, registration, accept)

    @ReactMethod
    override fun performRemoteDefault(id: String) {
        // The router supplies the default operation, and it runs inside a block handed to
        // controller.enqueue.
        remoteCommands.performDefault(id) { operation -> controller.enqueue("performRemoteDefault") { operation() } }
    }

    @ReactMethod
    override fun consumeRemoteCommand(id: String) {
        remoteCommands.consume(id)
    }

    @ReactMethod
    override fun setCommands(config: ReadableMap) {
        // The stored config changes at once; the in-memory policy changes once runAfterDestroy
        // runs the block.
        PlayerConfig.update(context) { it.withCommands(config) }
        controller.runAfterDestroy { mediaController ->
            legacyPolicy = legacyPolicy.withCommands(config)
            // Without a connected controller only the field changes and nothing is sent.
            if (mediaController != null) {
                controller.enqueue("setCommands") { updateCommands(this) }
            }
        }
    }

    @ReactMethod
    override fun setRepeatMode(mode: String) {
        controller.enqueue("setRepeatMode", true) {
            // Any unrecognized mode string maps to REPEAT_MODE_OFF.
            repeatMode = when (mode) {
                "one" -> Player.REPEAT_MODE_ONE
                "all" -> Player.REPEAT_MODE_ALL
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    @ReactMethod
    override fun setShuffleEnabled(enabled: Boolean) {
        controller.enqueue("setShuffleEnabled", true) {
            shuffleModeEnabled = enabled
        }
    }

    @ReactMethod
    override fun completeHeadlessTask(token: String) {
        EventBroker.completeHeadlessTask(context, token)
    }

    @ReactMethod
    override fun setBrowseTree(categories: ReadableArray) {
        BrowseTreeRepository.update(context, BrowseTree.fromReadableArray(categories))
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getBrowseTreeInfo(): WritableMap {
        val info = BrowseTreeRepository.info(context)
        return Arguments.createMap().apply {
            putBoolean("isEmpty", info.isEmpty)
            putDouble("revision", info.revision.toDouble())
        }
    }

    // Only entries whose getString result is non-null are kept. The whole header map in the config
    // is replaced, and the session is then told to update through a custom command with empty
    // arguments.
    @ReactMethod
    override fun updateProgressSyncHeaders(headers: ReadableMap) {
        val map = mutableMapOf<String, String>()
        val iterator = headers.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            headers.getString(key)?.let { map[key] = it }
        }
        PlayerConfig.update(context) { it.copy(progressSyncHeaders = map) }
        controller.enqueue("updateProgressSyncHeaders") {
            sendCustomCommand(SessionCommand("trackplayer.update_progress_sync_headers", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun sleepAfterTime(seconds: Double, fadeOutDuration: Double) {
        controller.enqueue("sleepAfterTime") {
            val args = Bundle().apply {
                // Both durations are sent in seconds, without conversion.
                putDouble("seconds", seconds)
                putDouble("fadeOutSeconds", fadeOutDuration)
            }
            sendCustomCommand(SessionCommand("trackplayer.sleep_after_time", Bundle.EMPTY), args)
        }
    }

    @ReactMethod
    override fun sleepAfterMediaItemAtIndex(index: Double) {
        controller.enqueue("sleepAfterMediaItemAtIndex") {
            // The index is truncated to an Int before sending.
            val args = Bundle().apply { putInt("index", index.toInt()) }
            sendCustomCommand(SessionCommand("trackplayer.sleep_after_media_item", Bundle.EMPTY), args)
        }
    }

    // Reads the timer state stored as JSON in the player preferences. Nothing stored returns null.
    // Type "time" yields remainingSeconds and fadeOutSeconds; any other type yields index.
    // Malformed JSON or a missing field is caught and also returns null.
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getSleepTimer(): WritableMap? {
        val prefs = context.getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString("sleep_timer_state", null) ?: return null
        return try {
            val obj = JSONObject(stored)
            val type = obj.getString("type")
            Arguments.createMap().apply {
                putString("type", type)
                if (type == "time") {
                    putDouble("remainingSeconds", obj.getDouble("remainingSeconds"))
                    putDouble("fadeOutSeconds", obj.getDouble("fadeOutSeconds"))
                } else {
                    putInt("index", obj.getInt("index"))
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    @ReactMethod
    override fun cancelSleepTimer() {
        controller.enqueue("cancelSleepTimer") {
            sendCustomCommand(SessionCommand("trackplayer.cancel_sleep_timer", Bundle.EMPTY), Bundle.EMPTY)
        }
    }

    @ReactMethod
    override fun preload(item: ReadableMap, durationSecs: Double) {
        // Live items and items without a usable url return before anything is enqueued.
        val url = resolveExplicitPreloadUri(item) { extractUrl(item) } ?: return
        controller.enqueue("preload") {
            val args = Bundle().apply { putString("uri", url) }
            sendCustomCommand(SessionCommand("trackplayer.preload", Bundle.EMPTY), args)
        }
    }

    @ReactMethod
    override fun cancelPreload(item: ReadableMap) {
        // Unlike preload, the URL is taken directly, without the live check.
        val url = extractUrl(item) ?: return
        controller.enqueue("cancelPreload") {
            val args = Bundle().apply { putString("uri", url) }
            sendCustomCommand(SessionCommand("trackplayer.cancel_preload", Bundle.EMPTY), args)
        }
    }

    // Accepts url either as a string or as a map carrying a "uri" string; any other type yields
    // null. A non-null result goes through resolveAssetUrl.
    private fun extractUrl(item: ReadableMap): String? {
        if (!item.hasKey("url")) return null
        val raw = when (item.getDynamic("url").type) {
            ReadableType.String -> item.getDynamic("url").asString()

            ReadableType.Map -> {
                item.getMap("url")?.getString("uri")
            }

            else -> null
        }
        return raw?.let { TrackPlayerMediaItem.resolveAssetUrl(context, it) }
    }

    // Cancels pending remote commands, destroys the controller and clears the media headers.
    @ReactMethod
    override fun destroy() {
        remoteCommands.cancel()
        controller.destroy()
        MediaHeaders.clear()
    }

    // Empty bodies satisfy the event emitter methods of the spec.
    override fun addListener(eventType: String) {
    }

    override fun removeListeners(count: Double) {
    }

    // The flag is set first so that setup calls arriving during teardown return early. The remote
    // registration is emptied, and the block run by controller.run releases the controller, resets
    // the policy and detaches EventBroker before super.invalidate.
    override fun invalidate() {
        invalidated = true
        remoteCommands.cancel()
        remoteCommands.setRegistration("", emptySet())
        controller.run {
            controller.release()
            legacyPolicy = LegacyPolicy()
            EventBroker.onReactContextDetached(context)
        }
        super.invalidate()
    }

    // Null entries are skipped, so the result can be shorter than the input array and later items
    // shift to lower indices.
    private fun readableArrayToMediaItems(items: ReadableArray): List<MediaItem> = buildList {
        for (i in 0 until items.size()) {
            items.getMap(i)?.let {
                add(TrackPlayerMediaItem.fromReadableMap(it).asMediaItem(context))
            }
        }
    }
}
