// Stand-in for React Native's bridgeless ReactApplicationContext: it holds the linked native modules
// and hands every call into JS to JsRecorder, the stand-in JS side.
package jvmhost

import android.content.Context
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import java.lang.reflect.Proxy

class JvmReactContext(base: Context) : ReactApplicationContext(base) {
  private var modules: List<NativeModule> = emptyList()
  private var active = true

  internal fun load(nativeModules: List<NativeModule>) {
    modules = nativeModules
  }

  /**
   * Each call goes to JsRecorder under the interface's simple name and method name and gets null
   * back, so nothing runs in JS, unlike React Native, which sends the call to the JS module of
   * that name.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      JsRecorder.call(jsInterface.simpleName, method.name, args?.toList() ?: emptyList())
      null
    } as T

  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>) = modules.any(nativeModuleInterface::isInstance)

  override fun getNativeModules(): Collection<NativeModule> = modules

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    modules.firstOrNull(nativeModuleInterface::isInstance)?.let(nativeModuleInterface::cast)

  override fun getNativeModule(moduleName: String): NativeModule? = modules.firstOrNull { it.name == moduleName }

  override fun getCatalystInstance(): CatalystInstance = throw UnsupportedOperationException("bridgeless")

  override fun hasActiveCatalystInstance() = active

  override fun hasActiveReactInstance() = active

  override fun hasCatalystInstance() = false

  override fun hasReactInstance() = active

  override fun destroy() {
    active = false
  }

  override fun handleException(e: Exception) = throw e

  override fun isBridgeless() = true

  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null

  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null

  override fun getFabricUIManager(): UIManager? = null

  override fun getSourceURL(): String? = null

  override fun registerSegment(segmentId: Int, path: String, callback: Callback) = Unit
}
