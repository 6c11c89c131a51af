/*
 * Checks how player events reach JavaScript. While the activity is resumed they arrive directly as
 * named events; when it is paused or no React context exists, they arrive as headless tasks.
 * Without a context, events wait in EventBroker's backlog, which keeps the newest 64 and lets old
 * ones expire. ReactRuntimeBootCoordinator may cold start JS when autoStartJs is set, and it
 * spaces failed attempts by a cooldown. Further checks cover how playback errors are classified by
 * code and how ICY stream titles are split and decoded.
 */
package com.norrivo.trackplayer

import androidx.media3.common.PlaybackException
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.norrivo.trackplayer.models.PlaybackStateEvent
import com.norrivo.trackplayer.models.ProgressUpdateEvent
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.RemotePlayEvent
import com.norrivo.trackplayer.models.StreamMetadataExtractor
import java.io.File
import jvmhost.AndroidHost
import jvmhost.JsRecorder
import jvmhost.LoopbackServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventsTest : AppTestBase() {
    @Test
    fun playerEventsReachJsDirectlyWhileTheAppIsResumed() {
        // A 0.5 s progress interval over two 1 s tones gives progress at positions 0 and 0.5 in
        // the first item, and the last progress event carries index 1.
        setUp("progressUpdateEventInterval", 0.5)
        module.setMediaItems(items(tone("a", 1.0), tone("b", 1.0)), 0.0)
        module.play()
        // Two is-playing changes means playback started and then stopped at the end of the queue.
        idleUntil { events("is-playing-changed").size == 2 }
        assertEquals(listOf("buffering", "ready", "ended"), events("playback-state-changed").map { it!!.getString("state") }.takeLast(3))
        assertEquals(listOf(true, false), events("is-playing-changed").map { it!!.getBoolean("isPlaying") })
        assertEquals(listOf("playlistChanged", "auto"), events("media-item-transition").map { it!!.getString("reason") })
        assertEquals(listOf("a", "b"), events("media-item-transition").map { it!!.getMap("item")!!.getString("title") })
        assertEquals(listOf("a", "b"), events("media-metadata-changed").map { it!!.getMap("metadata")!!.getString("title") })
        assertEquals(1, events("queue-changed").size)
        // Positions are rounded to the nearest half second so timer jitter does not break the
        // comparison. For example, 0.52 gives round(1.04) / 2 = 0.5.
        val progress = events("playback-progress-updated").map { it!!.getDouble("index") to Math.round(it.getDouble("position") * 2) / 2.0 }
        assertEquals(listOf(0.0 to 0.0, 0.0 to 0.5), progress.take(2))
        assertEquals(1.0, progress.last().first, 0.0)
        // While the app is resumed, nothing goes out as a headless task.
        assertTrue(JsRecorder.headlessTasks.isEmpty())
    }

    @Test
    fun aMissingFileGivesASourceError() {
        setUp()
        module.setMediaItem(JavaOnlyMap.of("url", File(app.cacheDir, "missing.wav").path))
        idleUntil { events("playback-error").isNotEmpty() }
        // A missing local file is reported exactly once, with kind "source".
        assertEquals("source", events("playback-error").single()!!.getString("kind"))
    }

    @Test
    fun streamTitlesArriveAsMetadataReceived() {
        LoopbackServer(app.cacheDir).use { server ->
            setUp()
            module.setMediaItem(JavaOnlyMap.of("url", server.icyUrl("Artist One - First", "Artist Two - Second"), "isLive", true))
            module.play()
            // Each of the two ICY titles the server sends must produce one metadata-received
            // event.
            idleUntil(realMs = 3) { events("metadata-received").size == 2 }
        }
        val received = events("metadata-received")
        // The text before the first dash becomes the artist and the rest becomes the title.
        assertEquals(listOf("First", "Second"), received.map { it!!.getString("title") })
        assertEquals(listOf("Artist One", "Artist Two"), received.map { it!!.getString("artist") })
    }

    @Test
    fun whileInTheBackgroundEventsRunAsHeadlessTasksThatJsCompletes() {
        activity.pause()
        setUp()
        module.setMediaItems(items(tone("a")), 0.0)
        // With the activity paused, the queue change is sent as a headless task instead of a
        // direct event.
        idleUntil { JsRecorder.headlessTasks.isNotEmpty() }
        assertTrue(events("queue-changed").isEmpty())
        val task = JsRecorder.headlessTasks.first()
        assertEquals(EventBroker.TASK_NAME, task.taskKey)
        val headless = HeadlessJsTaskContext.getInstance(host.currentReactContext!!)
        assertTrue(headless.isTaskRunning(task.taskId))
        // The task stays running until JS returns the token carried in the task data through
        // completeHeadlessTask.
        module.completeHeadlessTask(task.data!!.getString("rntpTaskToken")!!)
        idle(10)
        assertFalse(headless.isTaskRunning(task.taskId))
    }

    @Test
    fun eventsWithoutAContextWaitForTheColdStartThatAutoStartJsAllows() {
        setUp("autoStartJs", true)
        // A 30 s item keeps playback going long enough for the press that follows.
        module.setMediaItems(items(tone("a", 30.0)), 0.0)
        idle(300)
        // Destroying the host leaves no React context. The headset's play must then bring JS back,
        // since autoStartJs is on, and deliver is-playing-changed as a headless task.
        host.destroy("test", null)
        idle(10)
        val headset = AndroidHost.connectController()
        headset.play()
        idleUntil { JsRecorder.headlessTasks.any { it.data!!.getString("event") == "event.is-playing-changed" } }
        assertTrue(host.currentReactContext!!.hasActiveReactInstance())
        assertTrue(JsRecorder.headlessTasks.any { it.data!!.getString("event") == "event.is-playing-changed" })
        headset.release()
    }

    @Test
    fun aFailedColdStartRetriesOnceAfterTheCooldownThenOnlyALibraryRootRetries() {
        setUp("autoStartJs", true)
        host.destroy("test", null)
        var starts = 0
        // The boot driver is replaced so that every start attempt is counted and reports
        // Cancelled.
        ReactRuntimeBootCoordinator.bootDriver = RuntimeBootDriver { _, done -> starts++; done(RuntimeBootResult.Cancelled) }
        EventBroker.submit(app, QueueChangedEvent())
        idleUntil { starts == 1 }
        // Just under the cooldown, no second attempt has run. After the cooldown exactly one retry
        // runs, which is attempt number 2.
        idle(ReactRuntimeBootCoordinator.COOLDOWN_MS - 1000)
        assertEquals(1, starts)
        idleUntil { starts == 2 }
        assertEquals(2, ReactRuntimeBootCoordinator.attemptNumberForDiagnostics())
        // After that retry, further events do not start JS, even once a full cooldown has passed.
        // Only requestLibraryRootRuntime starts a new attempt, and the attempt counter restarts at
        // 1.
        EventBroker.submit(app, QueueChangedEvent())
        idle(ReactRuntimeBootCoordinator.COOLDOWN_MS)
        assertEquals(2, starts)
        ReactRuntimeBootCoordinator.requestLibraryRootRuntime(app)
        idleUntil { starts == 3 }
        assertEquals(1, ReactRuntimeBootCoordinator.attemptNumberForDiagnostics())
    }

    @Test
    fun theBacklogKeepsTheNewest64UntilTheyExpire() {
        host.destroy("test", null)
        var now = 0L
        // The clock is replaced so that expiry can be driven by hand through now.
        EventBroker.monotonicClock = { now }
        // 70 submissions into the 64-slot backlog evict the six oldest, s0 to s5. The pair counts
        // evictions by overflow and by age, here 6 and 0.
        repeat(70) { EventBroker.submit(app, PlaybackStateEvent("s$it")) }
        idle(10)
        assertEquals(6L to 0L, EventBroker.evictionCountsForTesting())
        host.start()
        // Starting the host drains the backlog in submission order, s6 to s69.
        idleUntil { JsRecorder.headlessTasks.size == 64 }
        assertEquals((6 until 70).map { "s$it" }, JsRecorder.headlessTasks.map { it.data!!.getMap("payload")!!.getString("state") })
        host.destroy("test", null)
        EventBroker.submit(app, QueueChangedEvent())
        idle(10)
        // Just past five minutes, the single queued event is stale. No fresh backlog remains, and
        // the age count rises to 1.
        now = 5 * 60 * 1000L + 1
        assertFalse(EventBroker.hasFreshBacklog())
        assertEquals(6L to 1L, EventBroker.evictionCountsForTesting())
    }

    @Test
    fun remoteEventsAreNeverBackloggedAndProgressIsCoalesced() {
        host.destroy("test", null)
        var rejected = false
        // With no context, a remote event is refused at once and the callback passed last is run
        // instead.
        EventBroker.submit(app, RemotePlayEvent(), null) { rejected = true }
        // These two progress events coalesce, so only one task reaches JS, and its position is
        // 2.0.
        EventBroker.submit(app, ProgressUpdateEvent(1.0, 9.0, 2.0, 0))
        EventBroker.submit(app, ProgressUpdateEvent(2.0, 9.0, 3.0, 0))
        idle(10)
        assertTrue(rejected)
        host.start()
        idle(10)
        val delivered = JsRecorder.headlessTasks.map { it.data!!.getString("event") to it.data!!.getMap("payload") }
        assertEquals(listOf("event.playback-progress-updated"), delivered.map { it.first })
        assertEquals(2.0, delivered.single().second!!.getDouble("position"), 0.0)
    }

    @Test
    fun playbackErrorsAreClassifiedByCode() {
        // Builds exceptions that differ only by error code.
        fun kind(code: Int) = classifyPlaybackError(PlaybackException("x", null, code))
        // A network IO code maps to "network", a DRM code to "source" and an audio track init code
        // to "renderer". The remote error code falls through to "unknown".
        assertEquals("network", kind(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertEquals("source", kind(PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED))
        assertEquals("renderer", kind(PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED))
        assertEquals("unknown", kind(PlaybackException.ERROR_CODE_REMOTE_ERROR))
    }

    @Test
    fun streamTitlesSplitOnTheFirstDashAndMapWindows1252() {
        // Surrounding spaces are trimmed and only the first dash splits, so "Song - Part 2" stays
        // whole. Text with no dash yields a null artist.
        assertEquals("Song - Part 2" to "Band", StreamMetadataExtractor.parseStreamTitle(" Band - Song - Part 2 "))
        assertEquals("Just a title" to null, StreamMetadataExtractor.parseStreamTitle("Just a title"))
        // C1 characters take their Windows-1252 meanings: 0x93 and 0x94 become curly quotes, 0x80
        // the euro sign and 0x97 an em dash.
        assertEquals("\u201CQuoted\u201D \u20AC5 \u2014 ok", StreamMetadataExtractor.normalizeIcyText("\u0093Quoted\u0094 \u00805 \u0097 ok"))
    }
}
