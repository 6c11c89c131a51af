/*
 * Supplies the current elapsed-realtime milliseconds, including deep-sleep time, as a function
 * value.
 */
package com.norrivo.trackplayer

import android.os.SystemClock

internal object ResetBrowseRefreshForTestingClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
