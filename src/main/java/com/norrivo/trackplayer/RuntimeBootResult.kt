/*
 * Completed may hold a React context or none, Faulted holds the thrown error, and Cancelled is one
 * shared object.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext

/** Outcome of a runtime startup attempt. */
internal sealed class RuntimeBootResult {
    data class Completed(val context: ReactApplicationContext? = null) : RuntimeBootResult()
    data class Faulted(val error: Throwable) : RuntimeBootResult()
    object Cancelled : RuntimeBootResult()
}
