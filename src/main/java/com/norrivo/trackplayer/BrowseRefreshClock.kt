package com.norrivo.trackplayer

import android.os.SystemClock

/** Elapsed-realtime clock used for browse refreshes. */
internal object BrowseRefreshClock : () -> Long {
    /**
     * Monotonic and counts deep sleep, so wall-clock changes never shift refresh intervals.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
