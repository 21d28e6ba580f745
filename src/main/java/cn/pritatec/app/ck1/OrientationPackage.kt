/*
 * Plugs OrientationModule into React Native through the package list in MainApplication.
 */
package cn.pritatec.app.ck1

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers OrientationModule with React Native; it has no views. */
class OrientationPackage : ReactPackage {
  /**
   * Each call builds a new module bound to the context React Native passes in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(OrientationModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
