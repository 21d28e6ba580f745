/*
 * Gives React Native's host the core package plus OrientationPackage, and holds a process-wide
 * privacy consent flag that starts false on every process start and changes only through
 * setPrivacyPolicyConsent.
 */
package cn.pritatec.app.ck1

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : ReactNativeHost(this) {
        // OrientationModuleTest checks that the core package is in this list and finds
        // OrientationModule by name through it, so both packages must stay.
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), OrientationPackage())

        // The JavaScript bundle comes from the app's assets, so there is no developer server.
        override fun getUseDeveloperSupport(): Boolean = false
      }

  companion object {
    /** The user's answer to the privacy policy, as SplashActivity and OrientationModule pass it. */
    var isPrivacyPolicyConsented = false
      private set

    @JvmStatic
    fun setPrivacyPolicyConsent(consent: Boolean) {
      isPrivacyPolicyConsented = consent
    }
  }
}
