package com.norrivo.trackplayer

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Owns the module's MediaController on the main thread. Work is posted there in call order and runs
 * once a controller is connected; [reportError] hears of a connection that fails.
 */
internal class MainThreadMediaController(private val reportError: (String) -> Unit) {
    private class Pending(val name: String, val block: MediaController.() -> Unit)

    private val main = Handler(Looper.getMainLooper())
    private val pending = ArrayDeque<Pending>()
    private var future: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    private var beforeRelease: (() -> Unit)? = null

    /**
     * Replaces any controller with the one [create] builds; queued work runs once it connects. Called on
     * the main thread (from runAfterDestroy), so work enqueued after it waits for the new connection.
     */
    fun connect(
        create: (MediaController.Listener) -> ListenableFuture<MediaController>,
        onControllerReady: (MediaController) -> Unit,
        onAsyncReady: () -> Unit,
        onBeforeRelease: () -> Unit,
    ) {
        release()
        beforeRelease = onBeforeRelease
        val connecting = create(object : MediaController.Listener {})
        future = connecting
        connecting.addListener({
            if (future !== connecting) return@addListener
            val connected = try {
                connecting.get()
            } catch (e: Exception) {
                future = null
                reportError(e.cause?.message ?: e.message ?: "MediaController connection failed")
                return@addListener
            }
            controller = connected
            onControllerReady(connected)
            while (pending.isNotEmpty()) runBlock(connected, pending.removeFirst())
            onAsyncReady()
        }, main::post)
    }

    /**
     * Runs [block] on the controller in call order. While no connection is made or being made, a block
     * that is not [keepUntilConnected] is dropped: there is no session to send it to.
     */
    fun enqueue(name: String, keepUntilConnected: Boolean = false, block: MediaController.() -> Unit) = onMain {
        val item = Pending(name, block)
        val current = controller
        when {
            current != null -> runBlock(current, item)
            future != null || keepUntilConnected -> pending.addLast(item)
            else -> Log.d("TrackPlayer", "Dropping $name: the player is not set up")
        }
    }

    /** Reads controller state on the main thread, after the work queued before it. */
    fun <T> sync(block: (MediaController?) -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block(controller)
        val task = FutureTask { block(controller) }
        main.post(task)
        return task.get(5, TimeUnit.SECONDS)
    }

    /** Runs [block] with the current controller (null when none) once earlier teardown has run. */
    fun runAfterDestroy(block: (MediaController?) -> Unit) = onMain { block(controller) }

    /** Runs [block] on the main thread, ordered after the work queued before it. */
    fun run(block: () -> Unit) = onMain(block)

    /** Releases the controller and its pending connection; queued work stays for the next one. */
    fun release() {
        beforeRelease?.invoke()
        beforeRelease = null
        future?.let { MediaController.releaseFuture(it) }
        future = null
        controller = null
    }

    /** Drops queued work and releases the controller. */
    fun destroy() = onMain {
        pending.clear()
        release()
    }

    private fun runBlock(controller: MediaController, item: Pending) {
        try {
            controller.(item.block)()
        } catch (e: RuntimeException) {
            Log.w("TrackPlayer", "${item.name} failed", e)
        }
    }

    private fun onMain(block: () -> Unit) {
        main.post(block)
    }
}
