/*
 * Finds the React host and its live React context from the application context. Each step returns
 * null when the application is not a ReactApplication, when reading the host throws a
 * RuntimeException, or when the current context has no active React instance.
 */
package com.norrivo.trackplayer

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactApplicationContext

internal object ReactRuntimeCompat {
    fun reactHost(applicationContext: Context): ReactHost? {
        return (applicationContext as? ReactApplication)?.let { reactApplication ->
            try {
                reactApplication.reactHost
            } catch (_: RuntimeException) {
                null
            }
        }
    }

    fun currentReactContext(applicationContext: Context): ReactApplicationContext? {
        return reactHost(applicationContext)?.currentReactContext
            ?.let { reactContext -> reactContext as? ReactApplicationContext }
            ?.takeIf(ReactApplicationContext::hasActiveReactInstance)
    }
}
