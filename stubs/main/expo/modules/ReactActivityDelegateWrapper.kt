// Stand-in for Expo's ReactActivityDelegateWrapper (an npm-only host framework): with no Expo modules
// to notify, it hands every activity call on to the wrapped React Native delegate.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext

/**
 * Each overridden callback and getter goes straight to the wrapped delegate and returns its
 * result, so the base class set up here with a null component name answers none of these calls.
 */
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun getReactHost(): ReactHost? = delegate.reactHost

  override fun getCurrentReactContext(): ReactContext? = delegate.currentReactContext

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onUserLeaveHint() = delegate.onUserLeaveHint()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)

  override fun onKeyDown(keyCode: Int, event: KeyEvent) = delegate.onKeyDown(keyCode, event)

  override fun onKeyUp(keyCode: Int, event: KeyEvent) = delegate.onKeyUp(keyCode, event)

  override fun onKeyLongPress(keyCode: Int, event: KeyEvent) = delegate.onKeyLongPress(keyCode, event)

  override fun onBackPressed() = delegate.onBackPressed()

  override fun onNewIntent(intent: Intent?) = delegate.onNewIntent(intent)

  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)

  override fun onConfigurationChanged(newConfig: Configuration) = delegate.onConfigurationChanged(newConfig)
}
