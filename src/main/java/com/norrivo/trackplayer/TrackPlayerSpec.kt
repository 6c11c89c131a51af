/*
 * Declares the module's JS-facing calls as abstract members on top of React Native's base Java
 * module, leaving every body to a concrete subclass. JS numbers reach these methods as Double, so
 * indices, counts and seconds all arrive that way, and any whole-number use needs a conversion in
 * the implementation. Commands return Unit, while the getters return plain values or React Native
 * writable maps and arrays that go back to JS.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/** The TrackPlayer native module's interface to JS: every method the JS side calls. */
abstract class TrackPlayerSpec(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    abstract fun setupPlayer(setupData: ReadableMap)

    abstract fun play()

    abstract fun seekToLiveEdge()

    abstract fun pause()

    abstract fun stop()

    abstract fun seekTo(seconds: Double)

    abstract fun seekBy(seconds: Double)

    abstract fun skipToNext()

    abstract fun skipToPrevious()

    /**
     * The index is a Double because JS sends all numbers that way, so a fractional value can reach
     * the implementation.
     */
    abstract fun skipToIndex(index: Double)

    abstract fun retry()

    abstract fun clearCache()

    abstract fun setPlaybackSpeed(rate: Double)

    abstract fun setVolume(level: Double)

    abstract fun setMediaItem(item: ReadableMap)

    /**
     * startIndex arrives as a Double alongside the items array.
     */
    abstract fun setMediaItems(items: ReadableArray, startIndex: Double)

    abstract fun addMediaItem(item: ReadableMap)

    abstract fun addMediaItems(items: ReadableArray)

    abstract fun insertMediaItem(index: Double, item: ReadableMap)

    abstract fun insertMediaItems(index: Double, items: ReadableArray)

    abstract fun removeMediaItem(index: Double)

    abstract fun removeMediaItems(fromIndex: Double, toIndex: Double)

    abstract fun clear()

    abstract fun replaceMediaItem(index: Double, item: ReadableMap)

    abstract fun moveMediaItem(fromIndex: Double, toIndex: Double)

    abstract fun updateMetadata(index: Double, metadata: ReadableMap)

    abstract fun getPlaybackState(): String

    abstract fun isPlaying(): Boolean

    abstract fun getProgress(): WritableMap

    abstract fun getPlaybackSpeed(): Double

    abstract fun getVolume(): Double

    /**
     * The return type is nullable, so JS may get null back instead of a map.
     */
    abstract fun getActiveMediaItem(): WritableMap?

    abstract fun getActiveMediaItemIndex(): Double?

    abstract fun getQueue(): WritableArray

    abstract fun getRepeatMode(): String

    abstract fun isShuffleEnabled(): Boolean

    abstract fun setRemoteHandlers(registration: String, enabledCommands: ReadableArray)

    /**
     * Of the four remote-command calls, this is the only one that returns a value to JS, a
     * Boolean.
     */
    abstract fun acceptRemoteCommand(id: String, registration: String, accept: Boolean): Boolean

    abstract fun performRemoteDefault(id: String)

    abstract fun consumeRemoteCommand(id: String)

    abstract fun setCommands(config: ReadableMap)

    abstract fun setRepeatMode(mode: String)

    abstract fun setShuffleEnabled(enabled: Boolean)

    abstract fun completeHeadlessTask(token: String)

    abstract fun setBrowseTree(categories: ReadableArray)

    abstract fun getBrowseTreeInfo(): WritableMap

    abstract fun updateProgressSyncHeaders(headers: ReadableMap)

    /**
     * seconds and the fade length both arrive as Double.
     */
    abstract fun sleepAfterTime(seconds: Double, fadeOutDuration: Double)

    abstract fun sleepAfterMediaItemAtIndex(index: Double)

    abstract fun getSleepTimer(): WritableMap?

    abstract fun cancelSleepTimer()

    abstract fun preload(item: ReadableMap, durationSecs: Double)

    abstract fun cancelPreload(item: ReadableMap)

    abstract fun destroy()

    /**
     * addListener and removeListeners are the pair React Native's NativeEventEmitter calls on a
     * module as JS subscribers come and go. removeListeners gets a count, again as a Double.
     */
    abstract fun addListener(eventType: String)

    abstract fun removeListeners(count: Double)
}
