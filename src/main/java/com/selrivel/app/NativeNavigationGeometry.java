/*
 * Layout numbers for the navigation rail and brand pivot, chosen by whether the language reads
 * right to left.
 */
package com.selrivel.app;

/** Pure layout geometry for navigation. */
final class NativeNavigationGeometry {
  /**
   * In RTL the pivot sits at the content's right edge, clamped so that -5 becomes 0; in LTR it is
   * 0.
   */
  static float brandPivot(boolean rightToLeft, int contentWidth) {
    return rightToLeft ? Math.max(0, contentWidth) : 0f;
  }

  /**
   * The rail sits on the right in RTL, so a 200-wide rail gives LTR left 200, right 0, and RTL
   * left 0, right 200.
   */
  static int contentLeft(boolean rightToLeft, int railWidth) {
    return rightToLeft ? 0 : railWidth;
  }

  static int contentRight(boolean rightToLeft, int railWidth) {
    return rightToLeft ? railWidth : 0;
  }

  // Language index 0 is Arabic.
  static boolean rtl(int languageIndex) { return languageIndex == 0; }
}
