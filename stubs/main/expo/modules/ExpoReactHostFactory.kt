// Stand-in for Expo's ExpoReactHostFactory (an npm-only host framework). It hands the app's packages to
// the JVM stand-in for React Native's runtime, since Hermes and the JS bundle can't load on the JVM.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import jvmhost.JvmReactHost

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    JvmReactHost(context.applicationContext, packageList)
}
