package com.norrivo.trackplayer

import android.content.Context

/** Starts the React runtime and reports the outcome through `completion`. */
internal fun interface RuntimeBootDriver {
    /**
     * By default every host is supported. A driver may override this to refuse a context.
     */
    fun isSupported(applicationContext: Context): Boolean = true

    fun start(applicationContext: Context, completion: (RuntimeBootResult) -> Unit)
}
