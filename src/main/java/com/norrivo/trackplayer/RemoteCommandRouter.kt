/*
 * Tracks pending remote-control presses for one bound controller target and decides, under a
 * single lock, whether each press goes to JS or runs its native default. route stores a press
 * under a random id and submits it through EventBroker. JS then answers through accept, decline,
 * performDefault or consume. bind, cancel, setRegistration and invalidatePresses reset the press
 * map. runDefault re-checks target and expiry on the main thread before any default runs.
 */
package com.norrivo.trackplayer

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.RemoteCommandEvent
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.math.max

/**
 * Routes remote commands for one controller target to JS, falling back to the native
 * default action. A claimed press runs its default only through `performDefault(id)`;
 * a declined or re-registered unclaimed press schedules its default on the main thread.
 */
internal class RemoteCommandRouter(
    context: ReactApplicationContext,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() }
) {
    // registration and revision snapshot the router state when the press is made, so
    // performDefault can reject presses from an older registration; claimed becomes true once JS
    // accepts.
    private class Press(
        val target: Target,
        val registration: String,
        val revision: Long,
        val expiresAt: Long,
        val action: () -> Unit,
        var claimed: Boolean = false
    )

    private class Target(
        val owner: ControllerOwner,
        val service: TrackPlayerPlaybackService,
        val epoch: Long
    )
    private val context = WeakReference(context)
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val presses = mutableMapOf<String, Press>()
    private var target: Target? = null
    private var registration = ""
    private var commands = emptySet<String>()
    // Bumped by every setRegistration, so even re-sending the same token makes older claimed
    // presses fail the revision check in performDefault.
    private var revision = 0L
    // Highest owner generation seen by cancel; bind ignores any owner at or below it.
    private var cancelledGeneration = 0L

    fun setRegistration(token: String, commands: Set<String>) {
        // Only unclaimed presses are kept, to have their defaults posted after the lock is
        // released; claimed ones are dropped with the map.
        val pending = synchronized(lock) {
            val retained = presses.values.filterNot(Press::claimed)
            presses.clear()
            registration = token
            this.commands = commands.toSet()
            revision += 1
            retained
        }
        pending.forEach(::scheduleDefault)
    }

    fun bind(owner: ControllerOwner, service: TrackPlayerPlaybackService, epoch: Long) {
        synchronized(lock) {
            // For example, after cancelling generation 3, bind with generation 3 does nothing,
            // while generation 4 binds.
            if (owner.generation <= cancelledGeneration) return
            // Rebinding the identical owner, service and epoch keeps pending presses; any change
            // clears them.
            if (target?.owner === owner && target?.service === service && target?.epoch == epoch) {
                return
            }
            presses.clear()
            target = Target(owner, service, epoch)
        }
    }

    fun cancel(owner: ControllerOwner? = null) {
        synchronized(lock) {
            if (owner != null && target?.owner !== owner) return
            cancelledGeneration = max(cancelledGeneration, target?.owner?.generation ?: 0L)
            target = null
            presses.clear()
        }
    }

    fun invalidatePresses() = synchronized(lock) { presses.clear() }

    fun route(command: String, event: EmitEvent, nativeAction: () -> Unit): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val owningContext = context.get() ?: return false
        val activeTarget = synchronized(lock) { target } ?: return false
        // isCurrent runs outside the lock, so the target is compared again below before a press is
        // stored.
        if (!isCurrent(activeTarget)) return false
        val id = UUID.randomUUID().toString()
        val (capExceeded, bridgedCommand) = synchronized(lock) {
            if (target !== activeTarget || !commands.contains(command)) return false
            presses.values.removeAll { clock() >= it.expiresAt }
            val bridgedCommand = Press(
                activeTarget,
                registration,
                revision,
                clock() + PRESS_TTL_MS,
                nativeAction
            )
            // Expired presses were pruned just above, so only live ones count; at 32 the new press
            // is neither stored nor sent to JS and goes straight to runDefault.
            val capExceeded = presses.size >= PRESS_CAP
            if (!capExceeded) {
                presses[id] = bridgedCommand
            }
            capExceeded to bridgedCommand
        }
        if (capExceeded) {
            runDefault(bridgedCommand)
        } else {
            // If EventBroker invokes the trailing callback, decline removes the press and posts
            // its default, unless JS has already claimed it.
            EventBroker.submit(
                owningContext.applicationContext,
                RemoteCommandEvent(id, bridgedCommand.registration, command, event.pairs()),
                owningContext
            ) { decline(id) }
        }
        return true
    }

    fun handles(command: String): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val activeTarget = synchronized(lock) { target?.takeIf { commands.contains(command) } }
            ?: return false
        return isCurrent(activeTarget)
    }

    /** Wraps `action` so it only runs while its target is still current and unexpired. */
    fun guardDefault(action: () -> Unit): () -> Boolean {
        val guardedCommand = synchronized(lock) {
            // With no target bound, the returned guard never runs action and always reports false.
            val activeTarget = target ?: return { false }
            Press(
                activeTarget,
                registration,
                revision,
                clock() + PRESS_TTL_MS,
                action
            )
        }
        // The guard gets the same expiry as a press: created at clock 1000, it runs action only
        // until 5999, and it must be invoked on the main thread.
        return { runDefault(guardedCommand) }
    }

    fun accept(id: String, registration: String, accept: Boolean): Boolean {
        val (pending, result) = synchronized(lock) {
            val pending = presses[id] ?: return false
            if (pending.registration != registration || pending.claimed) return false
            if (clock() >= pending.expiresAt) {
                presses.remove(id)
                return false
            }
            // Accepting only marks the press claimed and keeps it stored, so a later
            // performDefault or consume can find it.
            if (accept) {
                pending.claimed = true
                return true
            }
            // A refusal removes the press and posts its default, and the result is false in this
            // case too.
            presses.remove(id)
            pending to false
        }
        scheduleDefault(pending)
        return result
    }

    fun decline(id: String) {
        val pending = synchronized(lock) {
            val press = presses[id] ?: return
            if (press.claimed) return
            presses.remove(id)
        } ?: return
        scheduleDefault(pending)
    }

    fun performDefault(id: String, enqueue: (() -> Unit) -> Unit = { action -> main.post { action() } }) {
        // Only a claimed press from the current registration and revision may run.
        val pending = synchronized(lock) {
            val press = presses[id] ?: return
            if (!press.claimed || press.registration != registration || press.revision != revision) {
                return
            }
            presses.remove(id)
        } ?: return
        enqueue { runDefault(pending) }
    }

    fun consume(id: String) = synchronized(lock) {
        if (presses[id]?.claimed == true) presses.remove(id)
    }

    private fun scheduleDefault(command: Press) { main.post { runDefault(command) } }

    private fun runDefault(command: Press): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val current = synchronized(lock) {
            // A rebind or cancel after the press was made, or reaching expiresAt, stops the
            // default.
            command.target === target && clock() < command.expiresAt
        }
        if (!current || !isCurrent(command.target)) return false
        command.action()
        return true
    }

    private fun isCurrent(target: Target): Boolean {
        return target.owner.isUsable(target.service.applicationContext)
    }

    private companion object {
        const val PRESS_TTL_MS = 5000L
        const val PRESS_CAP = 32
    }
}
