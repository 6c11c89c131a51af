package com.norrivo.trackplayer

import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Identifies one controller setup cycle.
 *
 * Each cycle owns a UUID token that is carried through controller connection hints,
 * so [from] can map hints back to their owner and stale commands from an earlier
 * React context can be rejected.
 */
internal class ControllerOwner(
    context: ReactApplicationContext,
    val remoteCommands: RemoteCommandRouter? = null,
) {
    /**
     * A fresh random token keeps hints from an earlier owner from ever resolving to this one.
     */
    private val token = UUID.randomUUID().toString()
    /**
     * The reference is weak, so an owner never keeps a torn-down React context alive.
     */
    private val context = WeakReference(context)

    /** Monotonic generation assigned at construction. */
    val generation: Long

    init {
        // Generations start at 1 and rise by one for each owner created.
        nextGeneration += 1
        generation = nextGeneration
        // Registering here lets from() resolve this owner's hints at once. The entry stays until
        // revoke().
        owners[token] = this
    }

    val hints: Bundle
        get() = Bundle().apply { putString(HINT, token) }

    /** Whether this owner currently accepts commands. */
    var ready = false

    /** An owner is usable only when ready, still registered and bound to the live React instance. */
    fun isUsable(applicationContext: Context) =
        ready &&
            owners[token] === this &&
            context.get().let { it != null && it === EventBroker.currentReactContext(applicationContext) }

    fun revoke() {
        // Pending commands are cancelled first. After removal, from() returns null for this token.
        remoteCommands?.cancel(this)
        ready = false
        owners.remove(token)
    }

    companion object {
        private const val HINT = "com.norrivo.trackplayer.controller"
        private val owners = mutableMapOf<String, ControllerOwner>()
        private var nextGeneration = 0L

        /**
         * A missing or unknown token yields null.
         */
        fun from(hints: Bundle) = owners[hints.getString(HINT)]

        /** Invalidates pending presses of owners created for another React context. */
        fun onReactContextAvailable(context: ReactApplicationContext) {
            // Owners bound to the given context keep their pending presses.
            owners.values
                .filter { it.context.get() !== context }
                .forEach { it.remoteCommands?.invalidatePresses() }
        }
    }
}
