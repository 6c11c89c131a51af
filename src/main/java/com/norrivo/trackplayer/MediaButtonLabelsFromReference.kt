/*
 * Adapts MediaButtonLabels.from into a (Context) -> MediaButtonLabels function by calling it on
 * the held companion receiver.
 */
package com.norrivo.trackplayer

import android.content.Context

/** Bound reference to [MediaButtonLabels.Companion.from]. */
internal class MediaButtonLabelsFromReference(
    private val receiver: MediaButtonLabels.Companion,
) : (Context) -> MediaButtonLabels {
    override fun invoke(context: Context): MediaButtonLabels =
        receiver.from(context)
}
