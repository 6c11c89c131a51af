/*
 * Checks both sleep timers on a live player: each test starts a fresh queue playing, sets a timer
 * by elapsed time or by queue index, and lets the clock run. It then checks that playback paused,
 * the volume is back at 1.0, the timer is gone and sleep-timer-triggered came once, or that none
 * came after a cancel.
 */
package com.norrivo.trackplayer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SleepTimerTest : AppTestBase() {
    /**
     * Each test calls this first: it runs setUp, queues one item per given length, starts at index
     * 0 and returns only once playing.
     */
    private fun playing(vararg seconds: Double) {
        setUp()
        module.setMediaItems(items(*seconds.mapIndexed { i, s -> tone("t$i", s) }.toTypedArray()), 0.0)
        module.play()
        idleUntil { module.isPlaying() }
    }

    @Test
    fun aTimeTimerFadesOutThenPauses() {
        playing(60.0)
        module.sleepAfterTime(3.0, 2.0)
        idle(500)
        val timer = module.getSleepTimer()!!
        assertEquals("time", timer.getString("type"))
        // After 500 ms of a 3 s timer, about 2.5 s remain.
        assertEquals(2.5, timer.getDouble("remainingSeconds"), 0.25)
        assertEquals(2.0, timer.getDouble("fadeOutSeconds"), 0.0)
        // At 2.0 s the 2.0 s fade, which began at the 1 s mark, is about halfway, hence the
        // mid-range volume band.
        idle(1500)
        assertTrue(module.isPlaying())
        assertTrue(module.getVolume() in 0.3..0.8)
        idle(1200)
        assertFalse(module.isPlaying())
        assertEquals(1.0, module.getVolume(), 0.0)
        assertNull(module.getSleepTimer())
        assertEquals(1, events("sleep-timer-triggered").size)
    }

    @Test
    fun anItemTimerPausesWhenThatItemEnds() {
        playing(1.0, 1.0, 1.0)
        module.sleepAfterMediaItemAtIndex(1.0)
        idleUntil { module.getActiveMediaItemIndex() == 1.0 }
        assertTrue(module.isPlaying())
        assertEquals(1, module.getSleepTimer()!!.getInt("index"))
        idleUntil { !module.isPlaying() }
        assertFalse(module.isPlaying())
        assertEquals(1.0, module.getActiveMediaItemIndex())
        assertNull(module.getSleepTimer())
        assertEquals(1, events("sleep-timer-triggered").size)
    }

    @Test
    fun cancelStopsEitherTimer() {
        playing(1.0, 1.0, 30.0)
        module.sleepAfterTime(1.0, 0.5)
        module.sleepAfterMediaItemAtIndex(0.0)
        module.cancelSleepTimer()
        // Waiting until index 2 runs past both item 0's end and the 1 s mark, so either timer, had
        // it survived the cancel, would have paused by now.
        idleUntil { module.getActiveMediaItemIndex() == 2.0 }
        idle(500)
        assertTrue(module.isPlaying())
        assertEquals(2.0, module.getActiveMediaItemIndex())
        assertNull(module.getSleepTimer())
        assertTrue(events("sleep-timer-triggered").isEmpty())
    }
}
