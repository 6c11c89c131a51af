/*
 * Checks how presses from a plain MediaController reach the player. By default they act natively.
 * When setCommands sets handling, they become remote-* events, and in hybrid mode the choice is
 * made per command. Through registered remote handlers, each press must be accepted by id. Further
 * checks cover expiry of unanswered presses and a cap on them, the native fallback with no JS
 * context, and how setCommands shapes notification buttons and seek increments.
 */
package com.norrivo.trackplayer

import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import jvmhost.AndroidHost
import jvmhost.JsRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Presses from a controller without the module's hints, as a headset, the notification or a car sends them. */
class RemoteControlTest : AppTestBase() {
    /**
     * setUp runs inside this helper, so each test calls headset() before anything else on module.
     */
    private fun headset(): MediaController {
        setUp()
        module.setMediaItems(items(tone("a", 60.0), tone("b", 60.0)), 0.0)
        idleUntil { module.getPlaybackState() == "ready" }
        return AndroidHost.connectController()
    }

    private val index get() = module.getActiveMediaItemIndex()

    @Test
    fun byDefaultPressesActNatively() {
        val headset = headset()
        headset.play()
        idleUntil { module.isPlaying() }
        assertTrue(module.isPlaying())
        headset.seekToNextMediaItem()
        idleUntil { index == 1.0 }
        assertEquals(1.0, index)
        headset.seekForward()
        idleUntil { module.getProgress().getDouble("position") >= 15.0 }
        // A default seekForward jumps 15 s from the start of the second item.
        assertEquals(15.0, module.getProgress().getDouble("position"), 0.5)
        // Native handling sends no remote events to JS.
        assertTrue(JsRecorder.events.none { it.name.startsWith("event.remote-") })
    }

    @Test
    fun withJsHandlingPressesBecomeRemoteEvents() {
        val headset = headset()
        // An empty handling string sends presses to JS instead of the player, so play does not
        // start and the seek does not move the position. A seekTo of 5000 ms arrives as position
        // 5.0.
        module.setCommands(JavaOnlyMap.of("handling", ""))
        idle(100)
        headset.play()
        headset.seekTo(5000)
        idleUntil { events("remote-seek").isNotEmpty() }
        assertFalse(module.isPlaying())
        assertEquals(0.0, module.getProgress().getDouble("position"), 0.01)
        assertEquals(1, events("remote-play").size)
        assertEquals(5.0, events("remote-seek").single()!!.getDouble("position"), 0.0)
    }

    @Test
    fun hybridHandlingDecidesPerCommand() {
        val headset = headset()
        // Mapping "next" to "" in hybrid mode sends next to JS while play still acts natively, so
        // the index stays 0.
        module.setCommands(JavaOnlyMap.of("handling", "hybrid", "perCommandHandling", JavaOnlyMap.of("next", "")))
        idle(100)
        headset.play()
        headset.seekToNextMediaItem()
        idleUntil { module.isPlaying() && events("remote-next").isNotEmpty() }
        assertTrue(module.isPlaying())
        assertEquals(0.0, index)
        assertEquals(1, events("remote-next").size)
    }

    @Test
    fun remoteHandlersGetThePressAndAcceptOrDeclineIt() {
        val headset = headset()
        // Presses for registered commands go out as headless tasks whose payload names the command
        // and an id. Nothing happens until the owning registration answers.
        module.setRemoteHandlers("reg-1", JavaOnlyArray.of("play", "next"))
        headset.play()
        idleUntil { JsRecorder.headlessTasks.isNotEmpty() }
        val press = JsRecorder.headlessTasks.last().data!!.getMap("payload")!!
        assertEquals("play", press.getString("command"))
        assertFalse(module.isPlaying())
        val id = press.getString("id")!!
        // Accepting with another registration id returns false.
        assertFalse(module.acceptRemoteCommand(id, "reg-other", true))
        assertTrue(module.acceptRemoteCommand(id, "reg-1", true))
        // Runs the native action for the accepted press.
        module.performRemoteDefault(id)
        idleUntil { module.isPlaying() }
        assertTrue(module.isPlaying())
        headset.seekToNextMediaItem()
        idleUntil { JsRecorder.headlessTasks.size == 2 }
        val next = JsRecorder.headlessTasks.last().data!!.getMap("payload")!!
        assertEquals("next", next.getString("command"))
        // Declining returns false, and the native next then runs, moving to index 1.
        assertFalse(module.acceptRemoteCommand(next.getString("id")!!, "reg-1", false))
        idleUntil { index == 1.0 }
        assertEquals(1.0, index)
    }

    @Test
    fun aPlayOnAnEndedPlayerRestartsItOnlyWhenItsDefaultRuns() {
        val headset = headset()
        // Replacing the queue with a 0.5 s tone lets it end before the press arrives.
        module.setMediaItems(items(tone("short", 0.5)), 0.0)
        module.play()
        idleUntil { module.getPlaybackState() == "ended" }
        module.setRemoteHandlers("reg-1", JavaOnlyArray.of("play"))
        headset.play()
        idleUntil { JsRecorder.headlessTasks.isNotEmpty() }
        assertEquals("ended", module.getPlaybackState())
        val id = JsRecorder.headlessTasks.last().data!!.getMap("payload")!!.getString("id")!!
        assertTrue(module.acceptRemoteCommand(id, "reg-1", true))
        module.performRemoteDefault(id)
        idleUntil { module.isPlaying() }
        assertTrue(module.isPlaying())
        // Running the default on an ended player starts over from the beginning, so the position
        // is below 0.4 s.
        assertTrue(module.getProgress().getDouble("position") < 0.4)
    }

    @Test
    fun unansweredPressesExpireAndPastTheCapTheDefaultRunsAtOnce() {
        val headset = headset()
        module.setRemoteHandlers("reg-1", JavaOnlyArray.of("play"))
        fun presses() = JsRecorder.headlessTasks.mapNotNull { it.data!!.getMap("payload")?.takeIf { p -> p.hasKey("command") } }
        headset.play()
        idleUntil { presses().size == 1 }
        // After 5 s the unanswered press has expired and can no longer be accepted.
        idle(5000)
        assertFalse(module.acceptRemoteCommand(presses().single().getString("id")!!, "reg-1", true))
        // Each of 32 more presses is forwarded as a task while nothing plays. The next press plays
        // at once and adds no task, so the count stays at 33.
        repeat(32) { headset.play(); idleUntil { presses().size == it + 2 } }
        assertFalse(module.isPlaying())
        headset.play()
        idleUntil { module.isPlaying() }
        assertTrue(module.isPlaying())
        assertEquals(33, presses().size)
    }

    @Test
    fun withoutAJsContextTheNativeDefaultRuns() {
        val headset = headset()
        module.setCommands(JavaOnlyMap.of("handling", ""))
        idle(100)
        // With the host destroyed, presses fall back to native play even though handling was set
        // to JS.
        host.destroy("test", null)
        headset.play()
        idleUntil { headset.isPlaying }
        assertTrue(headset.isPlaying)
    }

    @Test
    fun notificationButtonsAndIncrementsFollowSetCommands() {
        val headset = headset()
        // Of the two capabilities, only skipForward shows as a button preference, labelled with
        // the media3 seek-forward description. The 30 s interval becomes a 30 000 ms increment,
        // and next is unavailable because it is not listed.
        module.setCommands(JavaOnlyMap.of("capabilities", JavaOnlyArray.of("playPause", "skipForward"), "forwardJumpInterval", 30.0))
        idle(100)
        val buttons = service.get().mediaSession!!.mediaButtonPreferences
        assertEquals(listOf(app.getString(androidx.media3.session.R.string.media3_controls_seek_forward_description)), buttons.map { it.displayName })
        assertEquals(30_000L, headset.seekForwardIncrement)
        assertTrue(headset.isCommandAvailable(Player.COMMAND_SEEK_FORWARD))
        assertFalse(headset.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM))
    }
}
