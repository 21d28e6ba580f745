/*
 * Drives SplashActivity under Robolectric's paused clock. A returning user goes to MainActivity
 * after 1500 ms. A new user sees the policy dialog with two links; agreeing saves consent and
 * opens main 300 ms after the tap. Disagreeing leads to a warning that can reopen the policy or
 * exit. Delays are measured from from, which launch and taps reset.
 */
package cn.pritatec.app.ck1

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Same file and key that OrientationModuleTest checks after OrientationModule saves consent, so
   * consent saved either way is seen by the splash.
   */
  private val preferences = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

  /** The launch or the last tap: the moment that the app's delays count from. */
  private var from = 0L

  /** Starts the manifest's launcher activity as Android does. */
  private fun launch(): SplashActivity {
    from = SystemClock.uptimeMillis()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(SplashActivity::class.java.name, intent.component!!.className)
    // setup() takes the activity through create, start and resume.
    return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
  }

  /** Runs the main looper until [millis] after [from]. */
  private fun passUntil(millis: Long) =
      shadowOf(Looper.getMainLooper())
          .idleFor(Duration.ofMillis(from + millis - SystemClock.uptimeMillis()))

  /**
   * Fails when no dialog exists or the latest one is no longer showing.
   */
  private fun shownDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

  private fun assertOpensMain(splash: SplashActivity) {
    val next = shadowOf(splash).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    // The move to main must use no transition animation, and the splash must finish.
    assertTrue(next.flags and Intent.FLAG_ACTIVITY_NO_ANIMATION != 0)
    assertTrue(splash.isFinishing)
  }

  @Test
  fun returningUserGetsMainAfterTheSplash() {
    // commit writes synchronously, so the value is there before the activity is created.
    preferences.edit().putBoolean("privacyPolicyAgreed", true).commit()
    val splash = launch()
    assertTrue(splash.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

    // At 1499 ms nothing has started; at 1500 ms main has, which pins the delay to exactly 1500
    // ms.
    passUntil(1499)
    assertNull(shadowOf(splash).nextStartedActivity)
    passUntil(1500)
    assertOpensMain(splash)
    assertNull(ShadowDialog.getLatestDialog())
  }

  @Test
  fun firstLaunchShowsThePolicyWithItsLinks() {
    // No preference is written here, so the app sees a first launch.
    val splash = launch()
    passUntil(1500)
    val content = shownDialog().requireViewById<TextView>(R.id.privacy_content)
    val text = content.text as Spanned
    val links = text.getSpans(0, text.length, ClickableSpan::class.java)
    assertEquals(
        listOf("《隐私政策》", "《用户注册协议》"),
        links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
    val paint = TextPaint()
    links[1].updateDrawState(paint)
    assertEquals(Color.parseColor("#0390FC"), paint.color)
    assertFalse(paint.isUnderlineText)

    links[0].onClick(content)
    links[1].onClick(content)
    // nextStartedActivity hands back the latest intent first, so the second link's page comes
    // before the first's.
    for (url in listOf("register", "privacy")) {
      val browse = shadowOf(splash).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, browse.action)
      assertEquals("https://legal.app.example/legal/$url.html", browse.dataString)
    }

    // With no app that can open the link, a toast says so and the dialog stays.
    shadowOf(app).checkActivities(true)
    links[0].onClick(content)
    assertEquals("无法打开链接", ShadowToast.getTextOfLatestToast())
    assertFalse(splash.isFinishing)
  }

  @Test
  fun agreeSavesTheConsentAndOpensMain() {
    MainApplication.setPrivacyPolicyConsent(false)
    val splash = launch()
    passUntil(1500)
    val dialog = shownDialog()
    dialog.requireViewById<Button>(R.id.btn_agree).performClick()
    // The 300 ms delay counts from the tap, not from the launch.
    from = SystemClock.uptimeMillis()

    assertTrue(preferences.getBoolean("privacyPolicyAgreed", false))
    assertTrue(MainApplication.isPrivacyPolicyConsented)
    assertFalse(dialog.isShowing)
    // 299 ms after the tap nothing has started; at 300 ms main has.
    passUntil(299)
    assertNull(shadowOf(splash).nextStartedActivity)
    passUntil(300)
    assertOpensMain(splash)
  }

  @Test
  fun disagreeWarnsThenReviewOrExit() {
    val splash = launch()
    passUntil(1500)
    val policy = shownDialog()
    policy.requireViewById<Button>(R.id.btn_disagree).performClick()
    assertFalse(policy.isShowing)

    // The disagree tap showed a warning; its review button brings back the policy.
    shownDialog().requireViewById<Button>(R.id.btn_review).performClick()
    val again = shownDialog()
    // Review builds a new dialog rather than reshowing the dismissed one.
    assertNotSame(policy, again)

    again.requireViewById<Button>(R.id.btn_disagree).performClick()
    val warning = shownDialog()
    warning.requireViewById<Button>(R.id.btn_exit).performClick()
    assertFalse(warning.isShowing)
    assertTrue(splash.isFinishing)
    // Exiting stores no answer at all, not even false.
    assertFalse(preferences.contains("privacyPolicyAgreed"))
    // By 3000 ms, well past the splash delay, main has still not been opened.
    passUntil(3000)
    assertNull(shadowOf(splash).nextStartedActivity)
  }
}
