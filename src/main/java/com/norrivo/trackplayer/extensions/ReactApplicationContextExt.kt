/*
 * Sends an event to EventBroker from either a React context or any plain Context, always passing
 * the application context rather than the receiver.
 */
package com.norrivo.trackplayer.extensions

import android.content.Context
import com.norrivo.trackplayer.EventBroker
import com.norrivo.trackplayer.models.EmitEvent
import com.facebook.react.bridge.ReactApplicationContext

fun ReactApplicationContext.emitEvent(event: EmitEvent) {
    EventBroker.submit(applicationContext, event)
}

fun Context.emitEvent(event: EmitEvent) {
    EventBroker.submit(applicationContext, event)
}
