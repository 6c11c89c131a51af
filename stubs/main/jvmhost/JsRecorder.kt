// Stand-in for the app's JavaScript side: it records what native code sends to JS (device events,
// headless tasks, the component run) so a run or a test can read it.
package jvmhost

import com.facebook.react.bridge.ReadableMap

object JsRecorder {
  /** A device event as RCTDeviceEventEmitter.emit received it. */
  data class Event(val name: String, val payload: ReadableMap?)

  /** A headless task as AppRegistry.startHeadlessTask received it. */
  data class HeadlessTask(val taskId: Int, val taskKey: String, val data: ReadableMap?)

  val events = mutableListOf<Event>()
  val headlessTasks = mutableListOf<HeadlessTask>()
  val components = mutableListOf<String>()

  fun runApplication(component: String) {
    components.add(component)
  }

  internal fun call(module: String, method: String, args: List<Any?>) {
    when ("$module.$method") {
      "RCTDeviceEventEmitter.emit" -> events.add(Event(args[0] as String, args.getOrNull(1) as? ReadableMap))
      "AppRegistry.startHeadlessTask" -> headlessTasks.add(HeadlessTask(args[0] as Int, args[1] as String, args[2] as? ReadableMap))
    }
  }

  fun clear() {
    events.clear()
    headlessTasks.clear()
    components.clear()
  }
}
