package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import jvmhost.LoopbackServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class NetworkTest : AppTestBase() {
    private lateinit var server: LoopbackServer

    @Before
    fun serve() {
        server = LoopbackServer(app.cacheDir)
        tone("one.wav", 60.0)
        tone("two.wav", 60.0)
    }

    @After
    fun stopServing() = server.close()

    private fun url(name: String, path: String = "media") = "${server.base}/$path/$name"

    private fun cachedBytes(uri: String) = TrackPlayerPlaybackService.sharedCache?.getCachedBytes(uri, 0, -1) ?: 0L

    private fun waitFor(condition: () -> Boolean) = repeat(50) { if (!condition()) Thread.sleep(100) }

    @Test
    fun eachItemSendsItsOwnHeadersAndIsCachedUntilCleared() {
        setUp()
        module.setMediaItems(
            com.facebook.react.bridge.JavaOnlyArray.of(
                JavaOnlyMap.of("url", url("one.wav"), "headers", JavaOnlyMap.of("X-Token", "one")),
                JavaOnlyMap.of("url", url("two.wav"), "headers", JavaOnlyMap.of("X-Token", "two")),
            ),
            1.0,
        )
        module.play()
        idle(1000, realMs = 3)
        assertEquals(listOf("two"), server.requests.map { it.headers["x-token"] })
        assertTrue(module.getProgress().getDouble("cached") > 0)
        module.clearCache()
        waitFor { cachedBytes(url("two.wav")) == 0L }
        assertEquals(0.0, module.getProgress().getDouble("cached"), 0.0)
    }

    @Test
    fun preloadFillsTheCacheAndCancelStopsItButLiveItemsAreSkipped() {
        setUp()
        module.preload(JavaOnlyMap.of("url", url("one.wav")), 10.0)
        idle(10)
        waitFor { cachedBytes(url("one.wav")) > 0 }
        assertEquals(512L * 1024, cachedBytes(url("one.wav")))
        module.preload(JavaOnlyMap.of("url", url("two.wav", "slow")), 10.0)
        idle(10)
        Thread.sleep(200)
        module.cancelPreload(JavaOnlyMap.of("url", url("two.wav", "slow")))
        idle(10)
        Thread.sleep(300)
        val stopped = cachedBytes(url("two.wav", "slow"))
        Thread.sleep(500)
        assertTrue(stopped < 512L * 1024)
        assertEquals(stopped, cachedBytes(url("two.wav", "slow")))
        server.requests.clear()
        module.preload(JavaOnlyMap.of("url", url("two.wav"), "isLive", true), 10.0)
        idle(10)
        Thread.sleep(300)
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun progressIsReportedWithTheStoredHeaders() {
        val sync = JavaOnlyMap.of("url", "${server.base}/progress", "interval", 1.0, "headers", JavaOnlyMap.of("Authorization", "one"))
        setUp("progressSync", sync)
        module.setMediaItem(JavaOnlyMap.of("url", url("one.wav"), "mediaId", "song-1"))
        module.play()
        idle(1500, realMs = 3)
        module.updateProgressSyncHeaders(JavaOnlyMap.of("Authorization", "two"))
        idle(1500, realMs = 3)
        Thread.sleep(200)
        val reports = server.requests.filter { it.path == "/progress" }
        assertTrue(reports.all { "\"mediaId\":\"song-1\"" in it.body })
        assertEquals(listOf("one", "two"), reports.map { it.headers["authorization"] }.distinct())
    }
}
