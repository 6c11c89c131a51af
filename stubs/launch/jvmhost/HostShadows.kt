// Robolectric shadows standing in for React Native's native side, which can't load on the JVM.
package jvmhost

import android.content.Context
import android.media.AudioTrack
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** JS maps and arrays as React Native's JVM-only classes; the native-backed ones need the C++ runtime. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic
    @Implementation
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    @Implementation
    fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/**
 * There are no native libraries to load on the JVM: SoLoader runs in its own test mode and the feature
 * flags in React Native's JVM accessor, where the app's loadReactNative sets them up.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
      SoLoader.setInTestMode()
      ReactNativeFeatureFlagsForTests.setUp()
    }
  }
}

/**
 * The device's audio output: written frames play out at their sample rate on the simulated clock,
 * where Robolectric's own AudioTrack reports them played as soon as they are written.
 */
@Implements(AudioTrack::class)
class ShadowPacedAudioTrack : ShadowAudioTrack() {
  @RealObject
  private lateinit var track: AudioTrack
  private var lastMs = -1L
  private var played = 0L

  @Implementation
  override fun getPlaybackHeadPosition(): Int {
    val now = SystemClock.uptimeMillis()
    if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastMs >= 0) played += (now - lastMs) * track.sampleRate / 1000
    lastMs = now
    played = minOf(played, super.getPlaybackHeadPosition().toLong())
    return played.toInt()
  }
}
