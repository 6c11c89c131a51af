package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import java.io.IOException

/**
 * Loads React Native's native side for the app. React Native's Gradle plugin generates this class;
 * this build has no such plugin, so it is kept here.
 */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    try {
      SoLoader.init(context, OpenSourceMergedSoMapping)
    } catch (error: IOException) {
      throw RuntimeException(error)
    }
    DefaultNewArchitectureEntryPoint.load()
  }
}
