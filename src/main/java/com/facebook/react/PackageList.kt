package com.facebook.react

import android.app.Application
import com.norrivo.trackplayer.TrackPlayerPackage

/**
 * The app's linked native packages. React Native's Gradle plugin generates this class from the
 * autolinked libraries; this build has no such plugin, so the list is kept here.
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(TrackPlayerPackage())
}
