// Robolectric shadows standing in for React Native's native side, which can't load on the JVM, and for the
// device's audio output.
package jvmhost

import android.content.Context
import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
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
 * The device's audio output: written frames play out at their sample rate on the simulated clock and
 * a write takes only what fits in the track's buffer, where Robolectric's own AudioTrack takes every
 * write and reports it played at once.
 */
@Implements(AudioTrack::class)
class ShadowPacedAudioTrack : ShadowAudioTrack() {
  @RealObject
  private lateinit var track: AudioTrack
  private var lastMs = 0L
  private var played = 0L
  private var started = false
  private var running = false

  private fun written() = super.getPlaybackHeadPosition().toLong()

  /** Plays on from the last call: while playing, and after stop() until what was written has played. */
  private fun advance(): Long {
    val now = SystemClock.uptimeMillis()
    val state = track.playState
    if (state == AudioTrack.PLAYSTATE_PLAYING) started = true
    if (written() == 0L) started = state == AudioTrack.PLAYSTATE_PLAYING
    val wasRunning = running
    running = state == AudioTrack.PLAYSTATE_PLAYING || (state == AudioTrack.PLAYSTATE_STOPPED && started)
    if (running && wasRunning) played += (now - lastMs) * track.sampleRate / 1000
    lastMs = now
    played = minOf(played, written())
    return played
  }

  private fun room(sizeInBytes: Int): Int {
    val frame = track.format.frameSizeInBytes
    val free = (track.bufferSizeInFrames - (written() - advance())).coerceAtLeast(0) * frame
    return minOf(sizeInBytes.toLong(), free).toInt()
  }

  @Implementation
  override fun getPlaybackHeadPosition(): Int = advance().toInt()

  /** No timestamps from this output, so players go by the playback head alone. */
  @Implementation
  protected fun native_get_timestamp(longArray: LongArray): Int = AudioTrack.ERROR

  @Implementation
  override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean) =
    super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes), format, isBlocking)

  @Implementation
  override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean) =
    super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes), format, blocking)
}
