/*
 * Checks OrientationModule as React Native would build it from MainApplication's packages. Its
 * privacy consent calls must write the same preference and flag that the splash reads. Its video
 * mode must turn the current MainActivity even when called off the main thread.
 */
package cn.pritatec.app.ck1

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Looper
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import kotlin.concurrent.thread
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrientationModuleTest {
  /**
   * The cast fails unless the manifest names MainApplication as the application class.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /** The module as React Native gets it: from the packages that MainApplication's host lists. */
  private fun module(): OrientationModule {
    // getPackages is protected in ReactNativeHost, so it is reached by reflection.
    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
    getPackages.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
    assertTrue(packages.any { it is MainReactPackage })
    val context = ReactApplicationContext(app)
    // React Native asks a TurboReactPackage for its modules by name, any other package for all.
    return packages
        .filter { it !is TurboReactPackage }
        .flatMap { it.createNativeModules(context) }
        .single { it.name == "OrientationModule" } as OrientationModule
  }

  /**
   * Returns what the promise resolved with, or null if it had not resolved by the time the call
   * returned; a rejection fails the test.
   */
  private fun checkPrivacyPolicyAccepted(module: OrientationModule): Any? {
    var result: Any? = null
    module.checkPrivacyPolicyAccepted(PromiseImpl({ result = it[0] }, { fail("rejected") }))
    return result
  }

  @Test
  fun privacyConsentIsSharedWithTheSplash() {
    val module = module()
    // The flag is static, so it is set to a known value before it is read.
    MainApplication.setPrivacyPolicyConsent(false)
    assertEquals(false, checkPrivacyPolicyAccepted(module))

    module.setPrivacyPolicyAccepted(true)
    val preferences = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    assertTrue(preferences.getBoolean("privacyPolicyAgreed", false))
    assertTrue(MainApplication.isPrivacyPolicyConsented)
    assertEquals(true, checkPrivacyPolicyAccepted(module))
  }

  @Test
  fun videoPlayModeTurnsTheCurrentMainActivity() {
    val module = module()
    module.setVideoPlayMode(false) // no MainActivity yet: nothing happens
    assertFalse(OrientationLocker.isLocked)

    // get() only constructs the activity, which is enough for its init block to make it current.
    val activity = Robolectric.buildActivity(MainActivity::class.java).get()
    // React Native calls module methods off the main thread.
    thread { module.setVideoPlayMode(true) }.join()
    // Runs the block that runOnUiThread posted from the other thread.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    assertFalse(OrientationLocker.isLocked)

    // On the main thread the change is applied at once, so no idling is needed.
    module.setVideoPlayMode(false)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    assertTrue(OrientationLocker.isLocked)
  }
}
