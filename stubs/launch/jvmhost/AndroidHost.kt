// The Android host's part for runs and tests under Robolectric: it starts the app's activity, creates
// and binds the playback service the way Android does when a controller binds to it, and lets the
// simulated clock run.
package jvmhost

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import com.norrelia.simpleplayer.MainActivity
import com.norrivo.trackplayer.TrackPlayerPlaybackService
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

object AndroidHost {
  val app: Application
    get() = RuntimeEnvironment.getApplication()

  /** Launches the app's main activity through create, start and resume. */
  fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

  /** Creates the playback service and answers binds to it with its binder. */
  fun bindPlaybackService(): ServiceController<TrackPlayerPlaybackService> {
    val service = Robolectric.buildService(TrackPlayerPlaybackService::class.java).create()
    val binder = service.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TrackPlayerPlaybackService::class.java), binder)
    return service
  }

  /**
   * Lets [ms] of simulated time pass in 10 ms steps, running the main thread's work as it comes due; each
   * step also gives background threads (network, playback) [realMs] of real time.
   */
  fun idle(ms: Long = 0, realMs: Long = 1) {
    var left = ms
    do {
      val step = minOf(left, 10L)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      Thread.sleep(realMs)
      left -= step
    } while (left > 0)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Gives background work (file writes, downloads) real time to finish, then runs the main thread's. */
  fun settle() {
    Thread.sleep(300)
    idle(10)
  }

  private val token: SessionToken
    get() = SessionToken(app, ComponentName(app, TrackPlayerPlaybackService::class.java))

  /** A controller without the module's hints, as a headset, notification or car connects. */
  fun connectController(): MediaController = MediaController.Builder(app, token).buildAsync().let { idle(10); it.get() }

  /** A media browser, as Android Auto connects, telling [onChildrenChanged] of its subscriptions' changes. */
  fun connectBrowser(onChildrenChanged: (String, Int) -> Unit): MediaBrowser =
    MediaBrowser.Builder(app, token)
      .setListener(object : MediaBrowser.Listener {
        override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: MediaLibraryService.LibraryParams?) =
          onChildrenChanged(parentId, itemCount)
      })
      .buildAsync().let { idle(10); it.get() }

  /** Writes a mono 16-bit WAV tone of [seconds] at [hz], a small local audio file to play. */
  fun writeTone(file: File, seconds: Double, hz: Double): File {
    val rate = 8000
    val samples = (seconds * rate).toInt()
    DataOutputStream(FileOutputStream(file)).use { out ->
      fun int(v: Int) = out.writeInt(Integer.reverseBytes(v))
      fun short(v: Int) = out.writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
      out.writeBytes("RIFF"); int(36 + samples * 2); out.writeBytes("WAVEfmt ")
      int(16); short(1); short(1); int(rate); int(rate * 2); short(2); short(16)
      out.writeBytes("data"); int(samples * 2)
      for (i in 0 until samples) short((8000 * sin(2 * PI * hz * i / rate)).toInt())
    }
    return file
  }
}
