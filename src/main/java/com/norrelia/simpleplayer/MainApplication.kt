/*
 * Builds the app's React Native host through the Expo factory and starts React Native when the
 * process's Application is created. Lifecycle events reach Expo modules through
 * ApplicationLifecycleDispatcher: creation once React Native is loaded, and each configuration
 * change after the framework has handled it.
 */
package com.norrelia.simpleplayer

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Built on first access from the autolinked package list, and reused for every later access.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // valueOf("STABLE") selects the STABLE constant; if no constant has that name, the catch falls
    // back to STABLE, so the level is always set.
    val releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    // Assigned before loadReactNative, so the level is already in place when React Native loads.
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
