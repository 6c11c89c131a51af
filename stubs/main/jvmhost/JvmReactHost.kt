// Stand-in for React Native's runtime host (ReactHostImpl with Hermes, JSI and the JS bundle), which can't
// load on the JVM. It does the host's part only: start() makes an active ReactApplicationContext holding
// the linked packages' native modules (initialize() called, as React Native does), the activity's
// lifecycle reaches that context, and the JS side is JsRecorder, which records what reaches it.
package jvmhost

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactRootView
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ViewManager
import java.util.concurrent.TimeUnit

class JvmReactHost(private val appContext: Context, private val packages: List<ReactPackage>) : ReactHost {
  private val listeners = mutableListOf<ReactInstanceEventListener>()
  private val beforeDestroy = mutableListOf<() -> Unit>()
  private var context: JvmReactContext? = null
  private val devSupport = ReleaseDevSupportManager()
  private var backButtonHandler: DefaultHardwareBackBtnHandler? = null

  /** The view managers the linked packages registered, by name. */
  var viewManagers: List<ViewManager<*, *>> = emptyList()
    private set

  override val lifecycleState: LifecycleState
    get() = context?.lifecycleState ?: LifecycleState.BEFORE_CREATE
  override val currentReactContext: ReactContext?
    get() = context
  override val devSupportManager: DevSupportManager
    get() = devSupport
  override var reactQueueConfiguration: ReactQueueConfiguration? = null
    private set
  override val memoryPressureRouter: MemoryPressureRouter by lazy { MemoryPressureRouter(appContext) }

  /**
   * This runs to the end before returning and returns a task that is already finished, whereas
   * React Native's host starts on background threads, loads the JS bundle and finishes its task
   * later.
   */
  override fun start(): TaskInterface<Void> {
    if (context == null) {
      val started = JvmReactContext(appContext)
      // React Native's own queue threads (its factory is internal to React Native, hence reflection).
      val queues = Class.forName("com.facebook.react.bridge.queue.ReactQueueConfigurationImpl")
        .getMethod("create", ReactQueueConfigurationSpec::class.java, QueueThreadExceptionHandler::class.java)
        .invoke(null, ReactQueueConfigurationSpec.createDefault(), QueueThreadExceptionHandler { throw it }) as ReactQueueConfiguration
      started.initializeMessageQueueThreads(queues)
      reactQueueConfiguration = queues
      started.load(packages.flatMap { it.createNativeModules(started) })
      viewManagers = packages.flatMap { it.createViewManagers(started) }
      context = started
      started.nativeModules.forEach { it.initialize() }
      listeners.toList().forEach { it.onReactContextInitialized(started) }
    }
    return Done
  }

  override fun reload(reason: String): TaskInterface<Void> {
    destroy(reason, null)
    return start()
  }

  override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> = destroy(reason, ex) {}

  override fun destroy(reason: String, ex: Exception?, onDestroyFinished: (Boolean) -> Unit): TaskInterface<Void> {
    beforeDestroy.toList().forEach { it() }
    context?.let { it.nativeModules.forEach { module -> module.invalidate() }; it.destroy() }
    context = null
    reactQueueConfiguration?.destroy()
    reactQueueConfiguration = null
    onDestroyFinished(true)
    return Done
  }

  override fun invalidate() {
    destroy("invalidate", null)
  }

  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) {
    backButtonHandler = defaultBackButtonImpl
    onHostResume(activity)
  }

  /**
   * This starts the context if there is none, so a resume alone brings it up, whereas React
   * Native's host only moves an existing context's lifecycle state.
   */
  override fun onHostResume(activity: Activity?) {
    start()
    context?.onHostResume(activity)
  }

  override fun onHostPause(activity: Activity?) = onHostPause()

  override fun onHostPause() {
    context?.onHostPause()
  }

  override fun onHostLeaveHint(activity: Activity?) = Unit

  override fun onHostDestroy() {
    context?.onHostDestroy()
  }

  override fun onHostDestroy(activity: Activity?) = onHostDestroy()

  /** Sends hardwareBackPress to JS; JS, with no BackHandler listener, asks for the default handler. */
  override fun onBackPressed(): Boolean {
    // Here the default handler runs on every press, as if no JS listener ever took it.
    val started = context ?: return false
    started.getJSModule(RCTDeviceEventEmitter::class.java).emit("hardwareBackPress", null)
    backButtonHandler?.invokeDefaultOnBackPressed()
    return true
  }

  /**
   * initialProps is ignored and every surface has ID 1, unlike React Native, which gives each
   * surface its own ID and passes the props to JS.
   */
  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
    JvmSurface(context, moduleName, this)

  /**
   * These three calls are dropped here, whereas React Native's host passes activity results, focus
   * changes and new intents on to the current context's listeners.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit

  override fun onWindowFocusChange(hasFocus: Boolean) = Unit

  override fun onNewIntent(intent: Intent) = Unit

  override fun onConfigurationChanged(updatedContext: Context) = Unit

  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) {
    beforeDestroy.add(onBeforeDestroy)
  }

  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) {
    beforeDestroy.remove(onBeforeDestroy)
  }

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.add(listener)
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.remove(listener)
  }

  /** A surface whose start() asks JS to run the component, as AppRegistry.runApplication would. */
  private class JvmSurface(context: Context, private val name: String, private val host: JvmReactHost) : ReactSurface {
    private val root = ReactRootView(context)
    private var running = false

    override val surfaceID = 1
    override val moduleName = name
    override val isRunning
      get() = running
    override val view = root
    override val context: Context = context

    override fun prerender(): TaskInterface<Void> = Done

    override fun start(): TaskInterface<Void> {
      host.start()
      running = true
      JsRecorder.runApplication(name)
      return Done
    }

    override fun stop(): TaskInterface<Void> {
      running = false
      return Done
    }

    override fun clear() = Unit

    override fun detach() = Unit
  }

  /** Work the stand-in finishes at once. */
  private object Done : TaskInterface<Void> {
    override fun waitForCompletion() = Unit

    override fun waitForCompletion(duration: Long, timeUnit: TimeUnit) = true

    override fun getResult(): Void? = null

    override fun getError(): Exception? = null

    override fun isCompleted() = true

    override fun isCancelled() = false

    override fun isFaulted() = false
  }
}
