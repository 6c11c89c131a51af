// The app's start on the JVM: Robolectric stands in for Android (the host), starting MainApplication and
// MainActivity and binding the playback service; then a short example does a JS app's part.
// Run: see README.md.
package jvmhost

import androidx.mediarouter.app.MediaRouteButton
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.norrivo.trackplayer.CastButtonManager
import com.norrivo.trackplayer.TrackPlayerModule
import com.norrivo.trackplayer.TrackPlayerPlaybackService
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val launched = AndroidHost.launch()
    val activity = launched.get()
    val host = (activity.application as ReactApplication).reactHost as JvmReactHost
    val context = host.currentReactContext!!
    println("activity: ${activity.javaClass.simpleName} resumed=${activity.lifecycle.currentState}")
    println("theme: ${activity.resources.getResourceEntryName(activity.themeResId)}")
    println("components run: ${JsRecorder.components}")
    println("native modules: ${context.nativeModules.map { it.name }}")
    println("view managers: ${host.viewManagers.map { it.name }}")
    println("react context active: ${context.hasActiveReactInstance()} lifecycle=${context.lifecycleState}")

    AndroidHost.bindPlaybackService()
    val module = { host.currentReactContext!!.getNativeModule(TrackPlayerModule.NAME) as TrackPlayerModule }
    val dir = activity.cacheDir
    val tones = listOf(
      AndroidHost.writeTone(File(dir, "tone-a.wav"), 2.0, 440.0),
      AndroidHost.writeTone(File(dir, "tone-b.wav"), 3.0, 660.0),
    )
    val long = AndroidHost.writeTone(File(dir, "long.wav"), 120.0, 500.0)
    LoopbackServer(dir).use { server ->
      playback(module(), tones)
      events(module(), server, tones, launched, host)
      remoteControls(module(), listOf(long, long))
      browse(module(), tones)
      sleepTimer(module(), long)
      network(module(), server, AndroidHost.writeTone(File(dir, "served.wav"), 60.0, 550.0))
      castButton(module(), host)
    }
  }

  private fun section(title: String) {
    JsRecorder.clear()
    println("\n== $title")
  }

  private fun keys(array: ReadableArray, key: String) = (0 until array.size()).map { array.getMap(it)?.takeIf { m -> m.hasKey(key) }?.getString(key) }

  private fun printEvents() = JsRecorder.events.forEach { println("  JS event ${it.name} ${it.payload}") }

  private fun items(vararg urls: String) = JavaOnlyArray.from(urls.mapIndexed { i, url -> JavaOnlyMap.of("url", url, "title", "Item ${i + 1}") })

  /** Jobs 2-5, 13: setup, queue, transport, settings, destroy. */
  private fun playback(player: TrackPlayerModule, tones: List<File>) {
    section("playback")
    player.setupPlayer(JavaOnlyMap.of("progressUpdateEventInterval", 1.0))
    player.setMediaItems(items(*tones.map { it.path }.toTypedArray()), 0.0)
    AndroidHost.idle(200)
    println("after setMediaItems: state=${player.getPlaybackState()} index=${player.getActiveMediaItemIndex()}")
    player.play()
    AndroidHost.idle(1000)
    println("playing: state=${player.getPlaybackState()} isPlaying=${player.isPlaying()} progress=${player.getProgress()}")
    AndroidHost.idle(3000)
    println("later: index=${player.getActiveMediaItemIndex()} progress=${player.getProgress()}")
    player.addMediaItem(JavaOnlyMap.of("url", tones[0].path, "title", "Added"))
    player.moveMediaItem(2.0, 0.0)
    player.removeMediaItem(2.0)
    player.updateMetadata(0.0, JavaOnlyMap.of("artist", "Someone"))
    player.setPlaybackSpeed(1.5)
    player.setVolume(1.5)
    player.setRepeatMode("all")
    player.setShuffleEnabled(true)
    player.skipToIndex(1.0)
    player.seekTo(1.0)
    AndroidHost.idle(100)
    println("queue: ${keys(player.getQueue(), "title")} artists=${keys(player.getQueue(), "artist")}")
    println("active: index=${player.getActiveMediaItemIndex()} item=${player.getActiveMediaItem()?.getString("title")}")
    println("settings: speed=${player.getPlaybackSpeed()} volume=${player.getVolume()} repeat=${player.getRepeatMode()} shuffle=${player.isShuffleEnabled()}")
    player.setShuffleEnabled(false)
    player.setRepeatMode("off")
    player.setPlaybackSpeed(1.0)
    player.destroy()
    AndroidHost.idle(100)
    println("after destroy: state=${player.getPlaybackState()} queue=${player.getQueue().size()}")
    printEvents()
  }

  /** Jobs 6, 11: events direct, headless and backlogged with a cold start; a bad source; ICY titles. */
  private fun events(player: TrackPlayerModule, server: LoopbackServer, tones: List<File>, launched: ActivityController<*>, host: JvmReactHost) {
    section("events: playback error and stream titles")
    player.setupPlayer(JavaOnlyMap.of("autoStartJs", true))
    player.setMediaItems(items(tones[0].path, File(tones[0].parentFile, "missing.wav").path), 0.0)
    player.play()
    AndroidHost.idle(10000)
    player.setMediaItem(JavaOnlyMap.of("url", server.icyUrl("Artist One - First Song", "Artist Two - Second Song"), "isLive", true))
    player.play()
    AndroidHost.idle(6000, realMs = 3)
    printEvents()

    section("events: activity paused, so events start headless tasks")
    launched.pause()
    player.setMediaItem(JavaOnlyMap.of("url", tones[1].path))
    AndroidHost.idle(200)
    JsRecorder.headlessTasks.forEach { task ->
      println("  headless ${task.taskKey} ${task.data?.getString("event")} ${task.data?.getMap("payload")}")
      player.completeHeadlessTask(task.data!!.getString("rntpTaskToken")!!)
    }

    section("events: no React context; backlog, then a cold start (autoStartJs)")
    host.destroy("demo", null)
    println("react context: ${host.currentReactContext}")
    val headset = AndroidHost.connectController()
    headset.pause()
    AndroidHost.idle(100)
    headset.play()
    AndroidHost.idle(500)
    println("after cold start: react context active=${host.currentReactContext?.hasActiveReactInstance()}")
    JsRecorder.headlessTasks.forEach { println("  headless ${it.data?.getString("event")} ${it.data?.getMap("payload")}") }
    headset.pause()
    headset.release()
    launched.resume()
    AndroidHost.idle(100)
  }

  /** Job 7: a headset's commands, natively, handled by JS (legacy policy) and through remote handlers. */
  private fun remoteControls(player: TrackPlayerModule, tones: List<File>) {
    section("remote controls")
    player.setupPlayer(JavaOnlyMap())
    player.setMediaItems(items(*tones.map { it.path }.toTypedArray()), 0.0)
    AndroidHost.idle(200)
    val headset = AndroidHost.connectController()
    headset.play()
    AndroidHost.idle(100)
    headset.seekToNext()
    AndroidHost.idle(500)
    println("native: isPlaying=${player.isPlaying()} index=${player.getActiveMediaItemIndex()}")
    headset.pause()
    player.setCommands(JavaOnlyMap.of("handling", ""))
    AndroidHost.idle(100)
    JsRecorder.clear()
    headset.play()
    headset.seekToPrevious()
    AndroidHost.idle(100)
    println("JS handling: isPlaying=${player.isPlaying()} index=${player.getActiveMediaItemIndex()} events=${JsRecorder.events.map { it.name }}")
    player.setCommands(JavaOnlyMap.of("handling", "native"))
    player.setRemoteHandlers("registration-1", JavaOnlyArray.of("play", "next"))
    AndroidHost.idle(100)
    headset.play()
    AndroidHost.idle(100)
    val press = JsRecorder.headlessTasks.last().data!!.getMap("payload")!!
    println("remote handlers: JS got $press; isPlaying=${player.isPlaying()}")
    val id = press.getString("id")!!
    println("  acceptRemoteCommand=${player.acceptRemoteCommand(id, "registration-1", true)}")
    player.performRemoteDefault(id)
    AndroidHost.idle(100)
    println("  after performRemoteDefault: isPlaying=${player.isPlaying()}")
    player.skipToIndex(0.0)
    AndroidHost.idle(100)
    headset.seekToNext()
    AndroidHost.idle(100)
    val next = JsRecorder.headlessTasks.last().data!!.getMap("payload")!!
    println("  declined ${next.getString("command")}: accept=${player.acceptRemoteCommand(next.getString("id")!!, "registration-1", false)}")
    AndroidHost.idle(100)
    println("  after decline: index=${player.getActiveMediaItemIndex()}")
    player.setRemoteHandlers("", JavaOnlyArray())
    headset.release()
    player.destroy()
    AndroidHost.idle(100)
  }

  /** Job 8: a media browser, as Android Auto, walks and plays the browse tree. */
  private fun browse(player: TrackPlayerModule, tones: List<File>) {
    section("browse tree")
    player.setupPlayer(JavaOnlyMap())
    fun item(id: String, url: String?) = JavaOnlyMap.of("mediaId", id, "title", "Title $id").apply { url?.let { putString("url", it) } }
    val tree = JavaOnlyArray.of(
      JavaOnlyMap.of("mediaId", "music", "title", "Music", "items", JavaOnlyArray.of(
        JavaOnlyMap.of("mediaId", "folder", "title", "Folder", "children", JavaOnlyArray.of(item("c1", tones[0].path), item("c2", tones[1].path))),
        item("song-a", tones[0].path), item("song-b", tones[1].path),
      )),
      JavaOnlyMap.of("mediaId", "radio", "title", "Radio", "items", JavaOnlyArray.of(item("station", tones[1].path))),
      JavaOnlyMap.of("title", "malformed: no mediaId"),
    )
    player.setBrowseTree(tree)
    AndroidHost.settle()
    var updated = false
    val browser = AndroidHost.connectBrowser { parentId, count -> if (updated) println("  children changed: $parentId ($count)") }
    val root = browser.getLibraryRoot(null).get().value!!
    println("root: ${root.mediaId}")
    fun children(id: String) = browser.getChildren(id, 0, 50, null).get().value!!.map { it.mediaId }
    listOf(root.mediaId, "music", "folder", "radio").forEach {
      browser.subscribe(it, null)
      println("children of $it: ${children(it)}")
    }
    println("item song-b: ${browser.getItem("song-b").get().value?.mediaMetadata?.title}")
    browser.setMediaItem(androidx.media3.common.MediaItem.Builder().setMediaId("song-b").build())
    browser.prepare()
    AndroidHost.idle(200)
    println("played song-b: queue=${keys(player.getQueue(), "mediaId")} index=${player.getActiveMediaItemIndex()}")
    tree.getMap(0)!!.getArray("items")!!.let { (it as JavaOnlyArray).pushMap(item("song-c", tones[0].path)) }
    updated = true
    player.setBrowseTree(tree)
    AndroidHost.settle()
    println("browse tree info: ${player.getBrowseTreeInfo()}")
    browser.release()
    player.destroy()
    AndroidHost.idle(100)
  }

  /** Job 9: both sleep timers and cancel. */
  private fun sleepTimer(player: TrackPlayerModule, long: File) {
    section("sleep timer")
    player.setupPlayer(JavaOnlyMap())
    player.setMediaItems(items(long.path, long.path), 0.0)
    player.play()
    AndroidHost.idle(200)
    player.sleepAfterTime(2.0, 1.0)
    AndroidHost.idle(700)
    println("time timer: ${player.getSleepTimer()} volume=${player.getVolume()}")
    AndroidHost.idle(1000)
    println("  during fade: ${player.getSleepTimer()} volume=${player.getVolume()}")
    AndroidHost.idle(800)
    println("  fired: isPlaying=${player.isPlaying()} volume=${player.getVolume()} timer=${player.getSleepTimer()} events=${JsRecorder.events.map { it.name }.filter { it.contains("sleep") }}")
    player.skipToIndex(0.0)
    player.play()
    player.sleepAfterMediaItemAtIndex(0.0)
    AndroidHost.idle(100)
    println("item timer: ${player.getSleepTimer()}")
    player.cancelSleepTimer()
    AndroidHost.idle(100)
    println("  cancelled: ${player.getSleepTimer()}")
    player.sleepAfterMediaItemAtIndex(0.0)
    AndroidHost.idle(100)
    player.seekTo(119.0)
    AndroidHost.idle(3000)
    println("  fired: isPlaying=${player.isPlaying()} index=${player.getActiveMediaItemIndex()} timer=${player.getSleepTimer()}")
    player.destroy()
    AndroidHost.idle(100)
  }

  /** Job 10: headers, cache, preload, progress sync. */
  private fun network(player: TrackPlayerModule, server: LoopbackServer, served: File) {
    section("network")
    server.requests.clear()
    val url = "${server.base}/media/${served.name}"
    fun cachedBytes(uri: String) = TrackPlayerPlaybackService.sharedCache?.getCachedBytes(uri, 0, -1) ?: 0
    player.setupPlayer(JavaOnlyMap.of("progressSync", JavaOnlyMap.of("url", "${server.base}/progress", "interval", 1.0, "headers", JavaOnlyMap.of("Authorization", "Bearer one"))))
    player.preload(JavaOnlyMap.of("url", url), 10.0)
    AndroidHost.idle(10)
    repeat(50) { if (cachedBytes(url) == 0L) Thread.sleep(100) }
    println("preload: requests=${server.requests.map { it.path }} cached bytes=${cachedBytes(url)}")
    val slow = "${server.base}/slow/${served.name}"
    player.preload(JavaOnlyMap.of("url", slow), 10.0)
    AndroidHost.idle(10)
    Thread.sleep(300)
    player.cancelPreload(JavaOnlyMap.of("url", slow))
    AndroidHost.idle(10)
    Thread.sleep(300)
    val afterCancel = cachedBytes(slow)
    Thread.sleep(700)
    println("cancelPreload: cached bytes $afterCancel after cancel, ${cachedBytes(slow)} a moment later (a whole preload caches 524288)")
    player.setMediaItem(JavaOnlyMap.of("url", url, "headers", JavaOnlyMap.of("X-Token", "abc")))
    player.play()
    AndroidHost.idle(2500, realMs = 3)
    println("header X-Token reached the server: ${server.requests.last { it.path.startsWith("/media") }.headers["x-token"]}")
    println("progress: ${player.getProgress()}")
    player.updateProgressSyncHeaders(JavaOnlyMap.of("Authorization", "Bearer two"))
    AndroidHost.idle(2500, realMs = 3)
    server.requests.filter { it.path == "/progress" }.forEach { println("  progress report ${it.body} auth=${it.headers["authorization"]}") }
    player.pause()
    player.clearCache()
    Thread.sleep(300)
    println("after clearCache: ${player.getProgress()}")
    player.destroy()
    AndroidHost.idle(100)
  }

  /** Job 12: the Cast button view as React Native creates it. */
  private fun castButton(player: TrackPlayerModule, host: JvmReactHost) {
    section("cast button")
    val manager = host.viewManagers.first { it.name == "TrackPlayerCastButton" } as CastButtonManager
    val themed = ThemedReactContext(host.currentReactContext as ReactApplicationContext, host.currentReactContext!!.currentActivity ?: host.currentReactContext!!, null, -1)
    // React Native's mounting layer creates views through createView, with its own touch responder handler.
    val responder = Class.forName("com.facebook.react.touch.JSResponderHandler").getConstructor().newInstance()
    val createView = manager.javaClass.methods.first { it.name == "createView" }
    fun create() = createView.invoke(manager, 1, themed, null, null, responder) as MediaRouteButton
    for (receiver in listOf(null, "ABCD1234")) {
      player.setupPlayer(JavaOnlyMap().apply { receiver?.let { putString("castReceiverAppId", it) } })
      println("receiver ${receiver ?: "(default)"}: selector=${create().routeSelector.controlCategories}")
    }
    val button = create()
    val indicator = MediaRouteButton::class.java.getDeclaredField("mRemoteIndicator").apply { isAccessible = true }
    val before = indicator.get(button)
    manager.updateProperties(button, ReactStylesDiffMap(JavaOnlyMap.of("tintColor", 0xFFFF0000.toInt().toDouble())))
    println("tintColor red: indicator drawable changed=${before !== indicator.get(button)}")
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(Start::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
