/*
 * Exposes a React Native bridge module to JavaScript. It stores and reads a privacy-consent flag
 * in the "app_preferences" shared preferences, and forwards a video play mode switch to
 * MainActivity. It uses the same key that SplashActivity reads, so a value set here decides
 * whether the consent dialog appears on the next launch.
 */
package cn.pritatec.app.ck1

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OrientationModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    // JavaScript finds the module under this exact name.
    return "OrientationModule"
  }

  private fun isPrivacyPolicyAccepted(): Boolean {
    val sharedPreferences =
        reactContext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    return sharedPreferences.getBoolean("privacyPolicyAgreed", false)
  }

  @ReactMethod
  fun setVideoPlayMode(enabled: Boolean) {
    MainActivity.setVideoPlayMode(enabled)
  }

  @ReactMethod
  fun setPrivacyPolicyAccepted(accepted: Boolean) {
    val sharedPreferences =
        reactContext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    // apply() writes to disk in the background, but later reads in this process see the new value
    // at once.
    sharedPreferences.edit().putBoolean("privacyPolicyAgreed", accepted).apply()

    // 同步通知给 MainApplication
    MainApplication.setPrivacyPolicyConsent(accepted)
  }

  @ReactMethod
  fun checkPrivacyPolicyAccepted(promise: Promise) {
    promise.resolve(isPrivacyPolicyAccepted())
  }

  /**
   * This and removeListeners are empty stubs, so calls from the JavaScript event emitter do
   * nothing.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // 不需要实现
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // 不需要实现
  }
}
