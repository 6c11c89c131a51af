/*
 * Base for Robolectric tests that run the whole app. Each test resets the library's singletons,
 * launches the main activity and binds the playback service, then afterwards destroys the module
 * and the service. The helpers drive simulated time, build inputs and read back events from
 * JsRecorder.
 */
package com.norrivo.trackplayer

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.norrelia.simpleplayer.MainActivity
import java.io.File
import jvmhost.AndroidHost
import jvmhost.JsRecorder
import jvmhost.JvmReactHost
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Starts the app as Android does (activity, playback service) with the library's singletons fresh. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var activity: ActivityController<MainActivity>
    lateinit var host: JvmReactHost
    lateinit var service: ServiceController<TrackPlayerPlaybackService>
    val app get() = AndroidHost.app
    val module get() = host.currentReactContext!!.getNativeModule(TrackPlayerModule.NAME) as TrackPlayerModule

    @Before
    fun startApp() {
        // Singletons are reset before the launch, so state from an earlier test does not carry
        // into it.
        EventBroker.resetForTesting()
        ReactRuntimeBootCoordinator.resetForTesting()
        BrowseTreeRepository.resetForTesting()
        JsRecorder.clear()
        activity = AndroidHost.launch()
        host = (app as ReactApplication).reactHost as JvmReactHost
        service = AndroidHost.bindPlaybackService()
    }

    @After
    fun stopApp() {
        // This only runs when a React context exists, since the module getter would throw on a
        // null one. Idling then lets the posted teardown run before the service is destroyed.
        host.currentReactContext?.let { module.destroy() }
        AndroidHost.idle(10)
        service.destroy()
    }

    fun setUp(vararg keysAndValues: Any?) {
        module.setupPlayer(JavaOnlyMap.of(*keysAndValues))
        // 50 ms of simulated time lets the setup work posted to the main thread run.
        idle(50)
    }

    fun idle(ms: Long = 0, realMs: Long = 1) = AndroidHost.idle(ms, realMs)

    /** Lets simulated time pass until [done] holds, for at most [maxMs]. */
    fun idleUntil(maxMs: Long = 6000, realMs: Long = 1, done: () -> Boolean) {
        // Time advances in 50 ms steps and done is checked before each step, so the default 6000
        // ms allows at most 120 steps.
        var waited = 0L
        while (!done() && waited < maxMs) {
            idle(50, realMs)
            waited += 50
        }
    }

    fun tone(name: String, seconds: Double = 10.0): File = AndroidHost.writeTone(File(app.cacheDir, name), seconds, 440.0)

    fun items(vararg files: File): ReadableArray = JavaOnlyArray.from(files.map { JavaOnlyMap.of("url", it.path, "title", it.name) })

    /**
     * JsRecorder names player events with an "event." prefix, and payloads may be null.
     */
    fun events(name: String): List<ReadableMap?> = JsRecorder.events.filter { it.name == "event.$name" }.map { it.payload }

    fun ReadableArray.strings(key: String) = (0 until size()).map { getMap(it)?.takeIf { m -> m.hasKey(key) }?.getString(key) }
}
