package com.norrivo.trackplayer

import android.content.Context

/** Labels of the seek buttons the media notification shows, from media3's own string resources. */
data class MediaButtonLabels(val seekBack: String, val seekForward: String) {
    companion object {
        fun from(context: Context) = MediaButtonLabels(
            seekBack = context.getString(androidx.media3.session.R.string.media3_controls_seek_back_description),
            seekForward = context.getString(androidx.media3.session.R.string.media3_controls_seek_forward_description),
        )
    }
}
