/*
 * Launches whatever activity the manifest names as launcher and lets 1500 ms pass. It then prints
 * the texts of a showing dialog, or else the short name of the activity that was started.
 */
package cn.pritatec.app.ck1

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the app under Robolectric and prints what it shows: mvn -B -q test -Dtest=Start */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // The class is looked up by name, so this follows the manifest rather than naming
    // SplashActivity.
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(launcher, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    val dialog = ShadowDialog.getLatestDialog()
    // With no started activity, the name prints as null.
    if (dialog?.isShowing == true) printTexts(dialog.window!!.decorView)
    else println("Opened ${shadowOf(activity).nextStartedActivity?.component?.shortClassName}")
  }

  private fun printTexts(view: View) {
    // Buttons are TextViews too, so their labels print; children print depth-first in layout
    // order.
    if (view is TextView) println(view.text)
    if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
  }
}
