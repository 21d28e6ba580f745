/*
 * Tracks the newest MainActivity in a static field so setVideoPlayMode can turn its screen
 * orientation without an activity reference.
 */
package cn.pritatec.app.ck1

import android.content.pm.ActivityInfo
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  init {
    current = this
  }

  /** The name that the app's JavaScript registers its root component under. */
  override fun getMainComponentName(): String = "ck1"

  override fun onDestroy() {
    super.onDestroy()
    // A newer instance may already be current; clearing only our own handle keeps that one.
    if (current === this) {
      current = null
    }
  }

  companion object {
    private var current: MainActivity? = null

    /**
     * Lets the screen follow the sensor while a video plays, and locks it to portrait otherwise.
     * React Native calls this off the main thread; with no MainActivity it does nothing.
     */
    @JvmStatic
    fun setVideoPlayMode(enabled: Boolean) {
      val activity = current ?: return
      // From the main thread this runs at once; from any other thread it is posted to the main
      // looper.
      activity.runOnUiThread {
        activity.requestedOrientation =
            if (enabled) ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        OrientationLocker.isLocked = !enabled
      }
    }
  }
}
