/*
 * Checks network behaviour against a LoopbackServer that records each request's path, headers and
 * body. The checks cover per-item request headers, the shared media cache and clearing it,
 * preloading and cancelling a preload, and progress reports posted to a sync url. Before each
 * test, two 60 s tones, one.wav and two.wav, are generated. url() builds their addresses under the
 * media path or under another prefix such as slow.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import jvmhost.AndroidHost
import jvmhost.LoopbackServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class NetworkTest : AppTestBase() {
    /**
     * A new server is created before each test and closed after it, so recorded requests never
     * carry over.
     */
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

    /**
     * Returns 0 when no shared cache exists yet.
     */
    private fun cachedBytes(uri: String) = TrackPlayerPlaybackService.sharedCache?.getCachedBytes(uri, 0, -1) ?: 0L

    /**
     * Polls at most 50 times with 100 ms sleeps, about 5 s in all. It never fails by itself; the
     * assertion that follows decides.
     */
    private fun waitFor(condition: () -> Boolean) = repeat(50) { if (!condition()) Thread.sleep(100) }

    /**
     * Header names are read in lower case, so the "X-Token" the player sends is found under
     * "x-token".
     */
    private fun requested(name: String) = server.requests.filter { it.path == "/media/$name" }.map { it.headers["x-token"] }

    @Test
    fun eachItemSendsItsOwnHeadersEvenAfterABrowserListsItsUrlAndIsCachedUntilCleared() {
        setUp()
        module.setMediaItems(
            JavaOnlyArray.of(
                JavaOnlyMap.of("url", url("one.wav"), "headers", JavaOnlyMap.of("X-Token", "one")),
                JavaOnlyMap.of("url", url("two.wav"), "headers", JavaOnlyMap.of("X-Token", "two")),
            ),
            0.0,
        )
        module.play()
        idleUntil(realMs = 3) { requested("one.wav").isNotEmpty() }
        module.skipToNext()
        idleUntil(realMs = 3) { requested("two.wav").isNotEmpty() && module.getProgress().getDouble("cached") > 0 }
        // Each url received only its own item's token.
        assertEquals(listOf("one"), requested("one.wav").distinct())
        assertEquals(listOf("two"), requested("two.wav").distinct())
        assertTrue(module.getProgress().getDouble("cached") > 0)

        // A media browser lists a folder holding the first url, without headers.
        val folder = JavaOnlyMap.of("mediaId", "music", "title", "Music", "items", JavaOnlyArray.of(JavaOnlyMap.of("mediaId", "x", "url", url("one.wav"))))
        module.setBrowseTree(JavaOnlyArray.of(folder))
        AndroidHost.settle()
        val browser = AndroidHost.connectBrowser { _, _ -> }
        // The browser lists the folder's single child, using the same url as the first item but
        // with no headers.
        assertEquals(listOf("x"), browser.getChildren("music", 0, 10, null).get().value!!.map { it.mediaId })
        browser.release()

        // Clearing empties both cache entries and brings the reported cached amount to 0.
        module.clearCache()
        waitFor { cachedBytes(url("one.wav")) == 0L && cachedBytes(url("two.wav")) == 0L }
        assertEquals(0.0, module.getProgress().getDouble("cached"), 0.0)
        server.requests.clear()
        module.skipToPrevious()
        idleUntil(realMs = 3) { requested("one.wav").isNotEmpty() }
        // Fetched again after the browser listing and the cache clear, one.wav still carries token
        // "one", so the stored headers survived both.
        assertEquals(listOf("one"), requested("one.wav").distinct())
    }

    @Test
    fun preloadFillsTheCacheAndCancelStopsItButLiveItemsAreSkipped() {
        setUp()
        module.preload(JavaOnlyMap.of("url", url("one.wav")), 10.0)
        idle(10)
        waitFor { cachedBytes(url("one.wav")) > 0 }
        // Preloading one.wav stops at exactly 512 KiB.
        assertEquals(512L * 1024, cachedBytes(url("one.wav")))
        module.preload(JavaOnlyMap.of("url", url("two.wav", "slow")), 10.0)
        idle(10)
        Thread.sleep(200)
        // Cancelling in the middle freezes the cached amount below 512 KiB, and it is still
        // unchanged 500 ms later.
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
        // A live item is not preloaded at all, and the server sees no request.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun progressEventsAndReportsKeepTheirOwnIntervalsAndReportsUseTheStoredHeaders() {
        // Reports go to /progress every 1 s with an Authorization header, while progress events
        // use their own 2 s interval.
        val sync = JavaOnlyMap.of("url", "${server.base}/progress", "interval", 1.0, "headers", JavaOnlyMap.of("Authorization", "one"))
        setUp("progressUpdateEventInterval", 2.0, "progressSync", sync)
        module.setMediaItem(JavaOnlyMap.of("url", url("one.wav"), "mediaId", "song-1"))
        module.play()
        fun reports() = server.requests.filter { it.path == "/progress" }
        idleUntil(realMs = 3) { reports().size >= 2 }
        // Updated headers apply to the reports that follow, so the recorded values change from
        // "one" to "two".
        module.updateProgressSyncHeaders(JavaOnlyMap.of("Authorization", "two"))
        idleUntil(realMs = 3) { reports().size >= 4 && reports().last().headers["authorization"] == "two" }
        val reports = reports()
        assertTrue(reports.all { "\"mediaId\":\"song-1\"" in it.body })
        assertEquals(listOf("one", "two"), reports.map { it.headers["authorization"] }.distinct())
        // Takes the gaps between sorted positions, rounded to whole seconds. For example, 1.0,
        // 2.02 and 3.0 give gaps 1 and 1, and distinct() reduces them to [1.0].
        fun steps(positions: List<Double>) = positions.sorted().zipWithNext { a, b -> Math.round(b - a).toDouble() }.distinct()
        assertEquals(listOf(1.0), steps(reports.map { JSONObject(it.body).getDouble("position") }))
        assertEquals(listOf(2.0), steps(events("playback-progress-updated").map { it!!.getDouble("position") }))
    }
}
