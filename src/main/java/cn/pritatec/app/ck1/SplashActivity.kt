/*
 * Shows a fullscreen splash, then after 1.5 seconds either opens MainActivity or first asks for
 * privacy consent. Consent is a boolean under "privacyPolicyAgreed" in the "app_preferences"
 * shared preferences, the same key OrientationModule uses. The consent and warning dialogs hand
 * off to each other: disagree opens the warning, whose review button rebuilds the consent dialog
 * and whose exit button finishes the activity. Agreeing saves the flag, tells MainApplication, and
 * schedules the same navigation runnable the already-accepted path uses. All delayed work goes
 * through one main-looper handler that onDestroy clears.
 */
package cn.pritatec.app.ck1

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
  /**
   * Delay in milliseconds used on both launch paths, so the splash shows equally long whether or
   * not consent was already given.
   */
  private val SPLASH_DISPLAY_TIME = 1500L
  /**
   * Bound to the main looper so posted runnables touch views on the UI thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var sharedPreferences: SharedPreferences

  /**
   * The dialogs are kept as fields so onDestroy can dismiss whichever one is still open rather
   * than leak its window.
   */
  private var privacyDialog: Dialog? = null
  private var warningDialog: Dialog? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    // The fullscreen flag, cutout mode and immersive flags are set before the content view is
    // inflated.
    window.setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    )
    // Cutout mode exists only from API 28 (P); short-edges lets the layout extend into a notch on
    // the short screen edges.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val lp = window.attributes
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      window.attributes = lp
    }
    // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly,
    // after which they hide again.
    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)

    super.onCreate(savedInstanceState)
    setContentView(R.layout.splash_screen)

    sharedPreferences = getSharedPreferences("app_preferences", MODE_PRIVATE)

    // Stored consent leads straight to MainActivity. Otherwise the dialog appears, and
    // MainActivity opens only after the user agrees.
    if (isPrivacyPolicyAccepted()) {
      handler.postDelayed(navigateToMainRunnable, SPLASH_DISPLAY_TIME)
    } else {
      handler.postDelayed({ showPrivacyPolicyDialog() }, SPLASH_DISPLAY_TIME)
    }
  }

  private fun isPrivacyPolicyAccepted(): Boolean {
    // A missing key counts as not accepted, so a fresh install shows the dialog.
    return sharedPreferences.getBoolean("privacyPolicyAgreed", false)
  }

  private fun showPrivacyPolicyDialog() {
    // A new Dialog is built on every call, including when the warning's review button reopens it,
    // and the field then points at the newest one.
    privacyDialog = Dialog(this).apply { setContentView(R.layout.dialog_privacy_policy) }
    // Back and outside taps cannot close it, so the user must press agree or disagree.
    privacyDialog?.setCancelable(false)
    privacyDialog?.setCanceledOnTouchOutside(false)
    privacyDialog?.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    // The MATCH_PARENT size and transparent window background let the layout draw its own backdrop
    // over the whole screen.
    privacyDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val privacyContent = privacyDialog?.findViewById<TextView>(R.id.privacy_content)
    val text =
        "欢迎您使用蓝鲸学苑APP软件及相关服务！蓝鲸学苑APP软件由远帆数码工作室研发和运用，我们深知个人信息对您的重要性，并致力于保护您的个人信息安全。我们依据相关法律制定了《隐私政策》和《用户注册协议》，请您在点击同意前仔细阅读并充分理解相关条款，其中的重点条款我们通过加粗等方式为您标注。"
    val spannableString = SpannableString(text)
    // Both titles occur in the fixed text, so indexOf finds them. Each span ends at its start plus
    // the title length: 《隐私政策》 is 6 characters, so it covers start to start+6, and 《用户注册协议》 is 8.
    val privacyStart = text.indexOf("《隐私政策》")
    val registerStart = text.indexOf("《用户注册协议》")

    // The first span opens the privacy page in a browser; the second opens the registration
    // agreement.
    spannableString.setSpan(
        object : ClickableSpan() {
          override fun onClick(widget: View) {
            openUrlInBrowser("https://legal.app.example/legal/privacy.html")
          }

          override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Colours the link and drops the underline that the base span would draw.
            ds.color = Color.parseColor("#0390FC")
            ds.isUnderlineText = false
          }
        },
        privacyStart,
        privacyStart + "《隐私政策》".length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    spannableString.setSpan(
        object : ClickableSpan() {
          override fun onClick(widget: View) {
            openUrlInBrowser("https://legal.app.example/legal/register.html")
          }

          override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.parseColor("#0390FC")
            ds.isUnderlineText = false
          }
        },
        registerStart,
        registerStart + "《用户注册协议》".length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    privacyContent?.text = spannableString
    // LinkMovementMethod is what routes taps to ClickableSpan.onClick, and the transparent
    // highlight hides the press tint.
    privacyContent?.movementMethod = LinkMovementMethod.getInstance()
    privacyContent?.highlightColor = Color.TRANSPARENT

    val btnAgree = privacyDialog?.findViewById<Button>(R.id.btn_agree)
    // The flag is saved before the dialog closes, and navigation follows after a short 300 ms
    // pause.
    btnAgree?.setOnClickListener {
      savePrivacyPolicyAccepted(true)
      privacyDialog?.dismiss()
      handler.postDelayed(navigateToMainRunnable, 300)
    }

    val btnDisagree = privacyDialog?.findViewById<Button>(R.id.btn_disagree)
    // Disagree saves nothing, so a later launch asks again.
    btnDisagree?.setOnClickListener {
      privacyDialog?.dismiss()
      showWarningDialog()
    }
    privacyDialog?.show()
  }

  private fun openUrlInBrowser(url: String) {
    // Any failure to start the view intent, such as no app able to handle the link, is caught and
    // shown as a toast instead of crashing.
    try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      startActivity(intent)
    } catch (e: Exception) {
      e.printStackTrace()
      Toast.makeText(this, "无法打开链接", Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Opens MainActivity with no transition and finishes the splash, so Back does not return to it.
   */
  private val navigateToMainRunnable = Runnable {
    val mainIntent = Intent(this, MainActivity::class.java)
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
    startActivity(mainIntent)
    overridePendingTransition(0, 0)
    finish()
  }

  /**
   * Uses the same fullscreen, non-cancelable setup as the consent dialog. Exit finishes the
   * activity without storing consent, and review builds the consent dialog again.
   */
  private fun showWarningDialog() {
    warningDialog = Dialog(this).apply { setContentView(R.layout.dialog_privacy_policy_warning) }
    warningDialog?.setCancelable(false)
    warningDialog?.setCanceledOnTouchOutside(false)
    warningDialog?.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    warningDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    val btnExit = warningDialog?.findViewById<Button>(R.id.btn_exit)
    btnExit?.setOnClickListener {
      warningDialog?.dismiss()
      finish()
    }

    val btnReview = warningDialog?.findViewById<Button>(R.id.btn_review)
    btnReview?.setOnClickListener {
      warningDialog?.dismiss()
      showPrivacyPolicyDialog()
    }
    warningDialog?.show()
  }

  private fun savePrivacyPolicyAccepted(accepted: Boolean) {
    // The value goes both to preferences, read on the next launch, and directly to MainApplication
    // for the running process.
    sharedPreferences.edit().putBoolean("privacyPolicyAgreed", accepted).apply()
    // 同步通知给 MainApplication
    MainApplication.setPrivacyPolicyConsent(accepted)
  }

  override fun onPause() {
    super.onPause()
    // Suppresses the exit transition as well, matching the no-animation start of MainActivity.
    overridePendingTransition(0, 0)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Also drops the pending privacy dialog callback so it cannot show on a destroyed activity
    handler.removeCallbacksAndMessages(null)
    // Closing both dialogs here keeps an open one from outliving the activity.
    privacyDialog?.dismiss()
    warningDialog?.dismiss()
  }
}
