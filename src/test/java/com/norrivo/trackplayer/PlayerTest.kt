package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlayerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class PlayerTest : AppTestBase() {
    private val position get() = module.getProgress().getDouble("position")

    @Test
    fun setupStoresTheConfigAndConnectsToTheService() {
        setUp("progressUpdateEventInterval", 2.0, "castReceiverAppId", "ABCD1234")
        val config = PlayerConfig().load(app)
        assertEquals(2000L, config.progressUpdateIntervalMs)
        assertEquals("ABCD1234", config.castReceiverAppId)
        assertTrue(ShadowLog.getLogsForTag("TrackPlayer").any { it.msg.startsWith("[RNTP-COMMANDS]") && "source=setup" in it.msg })
        val owner = service.get().legacyOwner!!
        assertNotNull(ControllerOwner.from(owner.first.connectionHints))
        assertTrue(owner.second.ready)
    }

    @Test
    fun queueCallsEditTheQueueInOrder() {
        setUp()
        val (a, b, c) = listOf("a", "b", "c").map { tone(it) }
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
        idle(100)
        assertEquals(listOf("first", "replaced", "c", "last"), module.getQueue().strings("title"))
        assertEquals(listOf("me", null, null, null), module.getQueue().strings("artist"))
        assertEquals(2.0, module.getActiveMediaItemIndex())
        assertEquals("c", module.getActiveMediaItem()!!.getString("title"))
        module.clear()
        idle(100)
        assertEquals(0, module.getQueue().size())
        assertNull(module.getActiveMediaItemIndex())
    }

    @Test
    fun transportMovesThePlayer() {
        setUp()
        module.setMediaItems(items(tone("a"), tone("b")), 0.0)
        module.play()
        idle(1500)
        assertEquals("ready", module.getPlaybackState())
        assertTrue(module.isPlaying())
        assertTrue(position in 0.5..1.5)
        module.pause()
        module.seekTo(5.0)
        module.seekBy(-2.0)
        idle(100)
        assertFalse(module.isPlaying())
        assertEquals(3.0, position, 0.05)
        module.skipToNext()
        idle(100)
        assertEquals(1.0, module.getActiveMediaItemIndex())
        module.skipToPrevious()
        idle(100)
        assertEquals(0.0, module.getActiveMediaItemIndex())
        module.stop()
        idle(100)
        assertEquals("idle", module.getPlaybackState())
        module.retry()
        idle(500)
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
        idle(100)
        assertEquals(1.5, module.getPlaybackSpeed(), 0.001)
        assertEquals(0.25, module.getVolume(), 0.001)
        assertEquals("one", module.getRepeatMode())
        assertTrue(module.isShuffleEnabled())
        module.setVolume(1.7)
        module.setRepeatMode("all")
        idle(100)
        assertEquals(1.0, module.getVolume(), 0.001)
        assertEquals("all", module.getRepeatMode())
        module.setVolume(-0.5)
        idle(100)
        assertEquals(0.0, module.getVolume(), 0.001)
    }

    @Test
    fun outOfRangeIndicesAreIgnoredAndAnEmptyPlayerIsPreparedWhenItemsArrive() {
        setUp()
        module.addMediaItems(items(tone("a"), tone("b")))
        module.skipToIndex(5.0)
        module.updateMetadata(-1.0, JavaOnlyMap.of("title", "x"))
        idle(300)
        assertEquals("ready", module.getPlaybackState())
        assertEquals(0.0, module.getActiveMediaItemIndex())
        assertEquals(listOf("a", "b"), module.getQueue().strings("title"))
    }

    @Test
    fun destroyReleasesTheControllerAndClearsHeaders() {
        setUp()
        val file = tone("a")
        module.setMediaItem(JavaOnlyMap.of("url", file.path, "headers", JavaOnlyMap.of("X-Token", "abc")))
        idle(100)
        val uri = module.getActiveMediaItem()!!.getString("url")!!
        assertEquals(mapOf("X-Token" to "abc"), MediaHeaders[uri])
        module.destroy()
        idle(100)
        assertTrue(MediaHeaders[uri].isEmpty())
        assertNull(service.get().legacyOwner)
        assertEquals(0, module.getQueue().size())
        module.play()
        idle(100)
        assertFalse(service.get().mediaSession!!.player.isPlaying)
    }

    @Test
    fun invalidateTearsDownAndIgnoresLaterSetup() {
        setUp()
        val old = module
        host.destroy("test", null)
        idle(100)
        assertNull(service.get().legacyOwner)
        old.setupPlayer(JavaOnlyMap())
        idle(100)
        assertNull(service.get().legacyOwner)
    }
}
