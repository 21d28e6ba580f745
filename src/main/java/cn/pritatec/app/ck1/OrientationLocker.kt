/*
 * Holds one global boolean, visible to Java as a static property, starting false.
 */
package cn.pritatec.app.ck1

object OrientationLocker {
  @JvmStatic
  var isLocked = false
}
