/*
 * Drives the module's player API from start to finish against short generated tones, covering
 * setup and stored config, queue edits, transport, settings and teardown. Many calls take effect
 * asynchronously, so each step idles until the player reflects the call before asserting. Two
 * helpers are checked directly against a Proxy Player: seekByOffset clamping, and
 * LivePositionGuard keeping a live position from moving back.
 */
package com.norrivo.trackplayer

import androidx.media3.common.Player
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.lang.reflect.Proxy
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class PlayerTest : AppTestBase() {
    /**
     * Current position in seconds.
     */
    private val position get() = module.getProgress().getDouble("position")

    @Test
    fun setupStoresTheConfigAndConnectsToTheService() {
        setUp("progressUpdateEventInterval", 2.0, "castReceiverAppId", "ABCD1234")
        val config = PlayerConfig().load(app)
        // The 2.0 s interval is stored as 2000 ms. Setup is logged under tag TrackPlayer with an
        // "[RNTP-COMMANDS]" prefix and "source=setup".
        assertEquals(2000L, config.progressUpdateIntervalMs)
        assertEquals("ABCD1234", config.castReceiverAppId)
        assertTrue(ShadowLog.getLogsForTag("TrackPlayer").any { it.msg.startsWith("[RNTP-COMMANDS]") && "source=setup" in it.msg })
    }

    @Test
    fun queueCallsEditTheQueueInOrder() {
        setUp()
        val (a, b, c) = listOf("a", "b", "c").map { tone(it) }
        // Traced by title, the queue goes from [a,b] to [a,b,c], then to [c,c,a,b,c] after the
        // insert. Removing 0 to 1 gives [c,a,b,c], and removing index 3 gives [c,a,b]. The move
        // gives [a,b,c], the replace gives [a,replaced,c], the insert gives [a,replaced,c,last],
        // and renaming index 0 gives the expected list.
        module.setMediaItems(items(a, b), 0.0)
        module.addMediaItem(JavaOnlyMap.of("url", c.path, "title", "c"))
        module.insertMediaItems(0.0, items(c, c))
        module.removeMediaItems(0.0, 1.0)
        module.removeMediaItem(3.0)
        module.moveMediaItem(0.0, 2.0)
        module.replaceMediaItem(1.0, JavaOnlyMap.of("url", c.path, "title", "replaced"))
        module.insertMediaItem(3.0, JavaOnlyMap.of("url", a.path, "title", "last"))
        module.updateMetadata(0.0, JavaOnlyMap.of("title", "first", "artist", "me"))
        module.skipToIndex(2.0)
        idleUntil { module.getActiveMediaItemIndex() == 2.0 }
        assertEquals(listOf("first", "replaced", "c", "last"), module.getQueue().strings("title"))
        // Only index 0 was given an artist.
        assertEquals(listOf("me", null, null, null), module.getQueue().strings("artist"))
        assertEquals(2.0, module.getActiveMediaItemIndex())
        assertEquals("c", module.getActiveMediaItem()!!.getString("title"))
        module.clear()
        idleUntil { module.getQueue().size() == 0 }
        assertEquals(0, module.getQueue().size())
        // An empty queue reports a null active index.
        assertNull(module.getActiveMediaItemIndex())
    }

    @Test
    fun transportMovesThePlayer() {
        setUp()
        module.setMediaItems(items(tone("a"), tone("b")), 0.0)
        module.play()
        idleUntil { position >= 1.0 }
        assertEquals("ready", module.getPlaybackState())
        assertTrue(module.isPlaying())
        module.pause()
        // Seeking to 5 s and then back 2 s while paused lands at 3 s, checked within 0.05 s.
        module.seekTo(5.0)
        module.seekBy(-2.0)
        idleUntil { !module.isPlaying() && position in 2.95..3.05 }
        assertFalse(module.isPlaying())
        assertEquals(3.0, position, 0.05)
        module.skipToNext()
        idleUntil { module.getActiveMediaItemIndex() == 1.0 }
        assertEquals(1.0, module.getActiveMediaItemIndex())
        module.skipToPrevious()
        idleUntil { module.getActiveMediaItemIndex() == 0.0 }
        assertEquals(0.0, module.getActiveMediaItemIndex())
        module.stop()
        idleUntil { module.getPlaybackState() == "idle" }
        assertEquals("idle", module.getPlaybackState())
        // Stop leaves the player idle, and retry prepares it back to ready.
        module.retry()
        idleUntil { module.getPlaybackState() == "ready" }
        assertEquals("ready", module.getPlaybackState())
    }

    @Test
    fun settingsAreReadBackAndVolumeIsClamped() {
        setUp()
        module.setMediaItems(items(tone("a")), 0.0)
        module.setPlaybackSpeed(1.5)
        module.setVolume(0.25)
        module.setRepeatMode("one")
        module.setShuffleEnabled(true)
        idleUntil { module.isShuffleEnabled() }
        assertEquals(1.5, module.getPlaybackSpeed(), 0.001)
        assertEquals(0.25, module.getVolume(), 0.001)
        assertEquals("one", module.getRepeatMode())
        assertTrue(module.isShuffleEnabled())
        // Volume is clamped to 0 to 1, so 1.7 reads back as 1.0 and -0.5 as 0.0.
        module.setVolume(1.7)
        module.setRepeatMode("all")
        idleUntil { module.getRepeatMode() == "all" }
        assertEquals(1.0, module.getVolume(), 0.001)
        assertEquals("all", module.getRepeatMode())
        module.setVolume(-0.5)
        idleUntil { module.getVolume() == 0.0 }
        assertEquals(0.0, module.getVolume(), 0.001)
    }

    @Test
    fun anEmptyPlayerIsPreparedWhenItemsArrive() {
        setUp()
        // Adding items to an empty player prepares it, and the player reaches ready without
        // setMediaItems.
        module.addMediaItems(items(tone("a"), tone("b")))
        idleUntil { module.getPlaybackState() == "ready" }
        assertEquals("ready", module.getPlaybackState())
    }

    @Test
    fun seekByStopsAtBothEndsAndALivePositionNeverMovesBack() {
        var positionMs = 5000L
        var live = false
        val seeks = mutableListOf<Long>()
        // The proxy answers only these four methods and returns null for every other call. Each
        // seekTo records its last argument, the target in ms.
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Player::class.java)) { _, method, args ->
            when (method.name) {
                "getCurrentPosition" -> positionMs
                "getDuration" -> 180_000L
                "isCurrentMediaItemLive" -> live
                "seekTo" -> seeks.add(args!!.last() as Long).let { null }
                else -> null
            }
        } as Player
        // From 5 s, an offset of -10 s clamps at 0 and +200 s clamps at the 180 s duration.
        seekByOffset(player, -10_000)
        seekByOffset(player, 200_000)
        assertEquals(listOf(0L, 180_000L), seeks)

        live = true
        // For a live item the guard reports the highest position seen. 4800 after 5000 still
        // reports 5000, while 5200 moves on. onSeek resets the guard, so 1000 is then reported.
        val guard = LivePositionGuard()
        assertEquals(5000L, guard.reportedPositionMs(player))
        positionMs = 4800
        assertEquals(5000L, guard.reportedPositionMs(player))
        positionMs = 5200
        assertEquals(5200L, guard.reportedPositionMs(player))
        positionMs = 1000
        guard.onSeek(player)
        assertEquals(1000L, guard.reportedPositionMs(player))
    }

    @Test
    fun destroyReleasesTheControllerAndClearsHeaders() {
        setUp()
        val file = tone("a")
        module.setMediaItem(JavaOnlyMap.of("url", file.path, "headers", JavaOnlyMap.of("X-Token", "abc")))
        idleUntil { module.getActiveMediaItem() != null }
        val uri = module.getActiveMediaItem()!!.getString("url")!!
        // The item's headers are kept in MediaHeaders under its uri. destroy removes them, clears
        // the service's legacyOwner and empties the queue.
        assertEquals(mapOf("X-Token" to "abc"), MediaHeaders[uri])
        module.destroy()
        idleUntil { service.get().legacyOwner == null }
        assertTrue(MediaHeaders[uri].isEmpty())
        assertNull(service.get().legacyOwner)
        assertEquals(0, module.getQueue().size())
    }

    @Test
    fun invalidateTearsDownAndIgnoresLaterSetup() {
        setUp()
        val old = module
        host.destroy("test", null)
        idleUntil { service.get().legacyOwner == null }
        assertNull(service.get().legacyOwner)
        // Once the host is destroyed, setupPlayer on the old module neither reattaches the service
        // nor stores the "LATE" receiver id.
        old.setupPlayer(JavaOnlyMap.of("castReceiverAppId", "LATE"))
        idle(100)
        assertNull(service.get().legacyOwner)
        assertNull(PlayerConfig().load(app).castReceiverAppId)
    }
}
