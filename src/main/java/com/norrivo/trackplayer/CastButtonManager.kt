package com.norrivo.trackplayer

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import com.norrivo.trackplayer.models.PlayerConfig
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastButtonFactory

/**
 * Exposes a Google Cast [MediaRouteButton] as the `TrackPlayerCastButton`
 * native view.
 *
 * The button's [androidx.mediarouter.media.MediaRouteSelector] is built for the
 * configured receiver app id (or the default media receiver), and the button is
 * wired to the Cast framework via [CastButtonFactory.setUpMediaRouteButton].
 */
class CastButtonManager(private val reactContext: ReactApplicationContext) :
    SimpleViewManager<MediaRouteButton>() {

    /**
     * The JavaScript side looks up the native view by this name.
     */
    override fun getName(): String = "TrackPlayerCastButton"

    override fun createViewInstance(context: ThemedReactContext): MediaRouteButton {
        // The config is read again for every new button. A null receiver id falls back to the
        // default media receiver.
        val receiverAppId = PlayerConfig().load(reactContext).castReceiverAppId
            ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID

        val button = MediaRouteButton(context)
        // The selector shows only routes whose devices can run this receiver app.
        val selector = MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(receiverAppId))
            .build()
        button.routeSelector = selector

        // Failures to set up the Cast framework are ignored; the button is still returned.
        try {
            CastButtonFactory.setUpMediaRouteButton(reactContext, button)
        } catch (_: Exception) {
        }

        return button
    }

    @ReactProp(name = "tintColor", customType = "Color")
    fun setTintColor(button: MediaRouteButton, color: Int?) {
        // A null color leaves the current indicator unchanged. It does not restore the untinted
        // drawable.
        if (color == null) return
        tintedRemoteIndicator(button.context, color)?.let { button.setRemoteIndicatorDrawable(it) }
    }

    companion object {
        // Resolves the default remote indicator drawable from the MediaRouter theme
        // and returns a mutated copy tinted with the given color.
        internal fun tintedRemoteIndicator(context: Context, color: Int): Drawable? {
            // Wrapping the context in the MediaRouter theme lets the style attribute resolve even
            // if the host theme lacks it.
            val themed = ContextThemeWrapper(context, androidx.mediarouter.R.style.Theme_MediaRouter)
            val tv = TypedValue()
            themed.theme.resolveAttribute(
                androidx.mediarouter.R.attr.mediaRouteButtonStyle, tv, true)
            val styleRes = tv.resourceId
            // A resource id of 0 means the attribute did not resolve. Returning null keeps the
            // button's existing indicator.
            if (styleRes == 0) return null
            val typedArray = themed.obtainStyledAttributes(styleRes, androidx.mediarouter.R.styleable.MediaRouteButton)
            val indicator = typedArray.getDrawable(
                androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable)
            // The drawable returned above stays usable after the typed array is recycled.
            typedArray.recycle()
            // mutate() keeps the tint from leaking into the drawable state shared with other
            // buttons.
            return indicator?.mutate()?.also { DrawableCompat.setTint(it, color) }
        }
    }
}
