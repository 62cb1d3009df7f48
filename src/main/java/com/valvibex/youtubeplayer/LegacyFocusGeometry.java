/*
 * Chooses the nearest box in a D-pad direction, where each box is {left, top, right, bottom}.
 */
package com.valvibex.youtubeplayer;

public final class LegacyFocusGeometry {
  private LegacyFocusGeometry() {}

  /**
   * Directions 19 to 22 are the KeyEvent D-pad codes up, down, left and right. score = forward
   * distance + 2 × |sideways offset|, plus 10000 with no overlap across the axis. Moving right
   * from centre (0,0), an overlapping box at (100,0) scores 100, while a non-overlapping one at
   * (50,40) scores 10130. Boxes at most 1 px ahead are skipped, and ties keep the lower index.
   */
  public static int next(int[][] bounds, int current, int direction) {
    if (current < 0 || current >= bounds.length || direction < 19 || direction > 22) return -1;
    int[] origin = bounds[current];
    double ax = (origin[0] + origin[2]) / 2.0;
    double ay = (origin[1] + origin[3]) / 2.0;
    double best = Double.MAX_VALUE;
    int result = -1;
    for (int i = 0; i < bounds.length; i++) {
      if (i == current) continue;
      int[] candidate = bounds[i];
      double dx = (candidate[0] + candidate[2]) / 2.0 - ax;
      double dy = (candidate[1] + candidate[3]) / 2.0 - ay;
      double forward = direction == 19 ? -dy : direction == 20 ? dy
          : direction == 21 ? -dx : dx;
      if (forward <= 1) continue;
      boolean vertical = direction == 19 || direction == 20;
      double lateral = vertical ? dx : dy;
      boolean overlaps = vertical
          ? candidate[2] > origin[0] && candidate[0] < origin[2]
          : candidate[3] > origin[1] && candidate[1] < origin[3];
      double score = forward + Math.abs(lateral) * 2 + (overlaps ? 0 : 10000);
      if (score < best) { best = score; result = i; }
    }
    return result;
  }
}
