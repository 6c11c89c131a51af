/*
 * Contract for acquiring a wake lock with a timeout and releasing it.
 */
package com.norrivo.trackplayer

import android.content.Context

internal interface RuntimeBootWakeLockOwner {
    fun acquire(
        applicationContext: Context,
        timeoutMs: Long,
    )

    fun release()
}
