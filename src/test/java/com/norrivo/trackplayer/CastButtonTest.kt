/*
 * Checks the Cast button that the "TrackPlayerCastButton" view manager builds: which receiver its
 * route selector looks for, and how the tintColor prop reaches its route indicator. Buttons are
 * created and props are set the way React Native's mounting layer does. Private fields of the
 * button and of its drawable state are then read by reflection to see what changed. The receiver
 * check pairs each new button with the Cast options from the manifest's provider, so both are
 * shown to follow the same configured id.
 */
package com.norrivo.trackplayer

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableContainer
import androidx.mediarouter.app.MediaRouteButton
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.OptionsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CastButtonTest : AppTestBase() {
    /**
     * Looked up again on each access, so after a new setUp the manager comes from the current
     * host. single() fails if no manager, or more than one, carries this name.
     */
    private val manager get() = host.viewManagers.single { it.name == "TrackPlayerCastButton" } as CastButtonManager

    // React Native's mounting layer creates views through createView with its own responder handler.
    private fun createButton(): MediaRouteButton {
        val context = ThemedReactContext(host.currentReactContext as ReactApplicationContext, activity.get(), null, -1)
        val responder = Class.forName("com.facebook.react.touch.JSResponderHandler").getConstructor().newInstance()
        // createView is found by name and invoked reflectively with view tag 1, the themed
        // context, no initial props or state, and the responder.
        return manager.javaClass.methods.first { it.name == "createView" }.invoke(manager, 1, context, null, null, responder) as MediaRouteButton
    }

    /**
     * Reads the button's private remote indicator, which is the drawable whose tint the prop
     * changes. It is null until the button has one.
     */
    private fun MediaRouteButton.indicator() =
        MediaRouteButton::class.java.getDeclaredField("mRemoteIndicator").apply { isAccessible = true }.get(this) as Drawable?

    // The tint DrawableCompat.setTint gives the indicator, as its state holds it.
    private fun Drawable.tint() =
        DrawableContainer.DrawableContainerState::class.java.getDeclaredField("mTintList").apply { isAccessible = true }.get(constantState) as ColorStateList?

    // React Native sets a view's props through its view manager's updateProperties.
    private fun MediaRouteButton.setTintColor(color: Int?) =
        manager.updateProperties(this, ReactStylesDiffMap(JavaOnlyMap.of("tintColor", color?.toDouble())))

    // The app reaches its Cast options through the provider that the manifest names.
    private fun castOptions() = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
        .let { Class.forName(it!!).getConstructor().newInstance() as OptionsProvider }
        .getCastOptions(app)

    @Test
    fun theButtonLooksForTheConfiguredReceiverOrTheDefault() {
        val default = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        // With no castReceiverAppId set, the selector holds only the default receiver's category,
        // and the options provider reports the default id as well.
        assertEquals(listOf(default), createButton().routeSelector.controlCategories)
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, castOptions().receiverApplicationId)
        // Setting up again with "ABCD1234" changes both the category of a newly created button and
        // the provider's receiverApplicationId.
        setUp("castReceiverAppId", "ABCD1234")
        assertEquals(listOf(CastMediaControlIntent.categoryForCast("ABCD1234")), createButton().routeSelector.controlCategories)
        assertEquals("ABCD1234", castOptions().receiverApplicationId)
    }

    @Test
    fun tintColorTintsTheIndicatorAndNullLeavesIt() {
        val button = createButton()
        button.setTintColor(Color.RED)
        val tinted = button.indicator()!!
        assertEquals(Color.RED, tinted.tint()!!.defaultColor)
        // A null tintColor must neither swap the indicator nor reset its tint. The same drawable
        // stays in place and still reports red.
        button.setTintColor(null)
        assertSame(tinted, button.indicator())
        assertEquals(Color.RED, tinted.tint()!!.defaultColor)
    }
}
