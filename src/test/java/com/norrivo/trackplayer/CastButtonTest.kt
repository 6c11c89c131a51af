package com.norrivo.trackplayer

import androidx.mediarouter.app.MediaRouteButton
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.cast.CastMediaControlIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test

class CastButtonTest : AppTestBase() {
    private val manager get() = host.viewManagers.single { it.name == "TrackPlayerCastButton" } as CastButtonManager

    // React Native's mounting layer creates views through createView with its own responder handler.
    private fun createButton(): MediaRouteButton {
        val context = ThemedReactContext(host.currentReactContext as ReactApplicationContext, activity.get(), null, -1)
        val responder = Class.forName("com.facebook.react.touch.JSResponderHandler").getConstructor().newInstance()
        return manager.javaClass.methods.first { it.name == "createView" }.invoke(manager, 1, context, null, null, responder) as MediaRouteButton
    }

    private fun MediaRouteButton.indicator() =
        MediaRouteButton::class.java.getDeclaredField("mRemoteIndicator").apply { isAccessible = true }.get(this)

    @Test
    fun theButtonLooksForTheConfiguredReceiverOrTheDefault() {
        val default = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        assertEquals(listOf(default), createButton().routeSelector.controlCategories)
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, CastOptionsProvider().getCastOptions(app).receiverApplicationId)
        setUp("castReceiverAppId", "ABCD1234")
        assertEquals(listOf(CastMediaControlIntent.categoryForCast("ABCD1234")), createButton().routeSelector.controlCategories)
        assertEquals("ABCD1234", CastOptionsProvider().getCastOptions(app).receiverApplicationId)
    }

    @Test
    fun tintColorTintsTheIndicatorAndNullLeavesIt() {
        val button = createButton()
        val untinted = button.indicator()
        manager.setTintColor(button, null)
        assertSame(untinted, button.indicator())
        manager.setTintColor(button, 0xFFFF0000.toInt())
        assertNotSame(untinted, button.indicator())
    }
}
