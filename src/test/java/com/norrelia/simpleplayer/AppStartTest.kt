/*
 * Launches the sample app and checks its React wiring: the activity is resumed with AppTheme, and
 * JS started only the main component. The TrackPlayer module and the cast button view manager are
 * linked, and a back press reaches JS before the activity finishes.
 */
package com.norrelia.simpleplayer

import androidx.lifecycle.Lifecycle
import com.norrivo.trackplayer.AppTestBase
import com.norrivo.trackplayer.TrackPlayerModule
import jvmhost.JsRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTestBase() {
    @Test
    fun startsMainActivityWithTheTrackPlayerPackageLinked() {
        val main = activity.get()
        assertEquals(Lifecycle.State.RESUMED, main.lifecycle.currentState)
        assertEquals("AppTheme", main.resources.getResourceEntryName(main.themeResId))
        assertEquals(listOf("main"), JsRecorder.components)
        assertTrue(host.currentReactContext!!.getNativeModule(TrackPlayerModule.NAME) is TrackPlayerModule)
        assertEquals(listOf("TrackPlayerCastButton"), host.viewManagers.map { it.name })

        main.onBackPressed()
        assertEquals(listOf("hardwareBackPress"), JsRecorder.events.map { it.name })
        assertTrue(main.isFinishing)
    }
}
