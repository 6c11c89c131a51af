/*
 * Holds one partial wake lock while the React runtime boots, created on first acquire and reused
 * for later acquire and release calls.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.os.PowerManager

internal class AndroidRuntimeBootWakeLockOwner : RuntimeBootWakeLockOwner {
    private var wakeLock: PowerManager.WakeLock? = null

    override fun acquire(applicationContext: Context, timeoutMs: Long) {
        val wakeLock =
            wakeLock ?: run {
                (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "trackplayer:ReactRuntimeBoot",
                    )
                    .also {
                        // Not reference-counted, so repeated acquire calls do not stack and one
                        // release frees the lock.
                        it.setReferenceCounted(false)
                        wakeLock = it
                    }
            }
        // The timeout makes the lock lapse on its own if release is never called.
        wakeLock.acquire(timeoutMs)
    }

    override fun release() {
        // Does nothing if acquire never ran or the lock is no longer held.
        wakeLock?.takeIf { it.isHeld }?.release()
    }
}
