// Stand-in for Expo's ApplicationLifecycleDispatcher (an npm-only host framework). Expo forwards these
// calls to the application lifecycle listeners of its installed modules; this app installs none, so
// there is no one to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
