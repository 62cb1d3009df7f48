/*
 * Draws four rising signal bars. The first level bars use the given color and the rest use
 * translucent grey; status updates both and redraws.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class NetworkSignal extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int level;
  private int color = 0xFF888888;

  NetworkSignal(Context c) {
    super(c);
    setFocusable(false);
  }

  void status(int bars, int tone, String description) {
    level = bars;
    color = tone;
    setContentDescription(description);
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    // For width 180, gap is 10 and each bar is (180-30)/4 = 37.5. Heights step by quarters of the
    // view height.
    float gap = getWidth() / 18f;
    float width = (getWidth() - gap * 3) / 4f;
    for (int i = 0; i < 4; i++) {
      paint.setColor(i < level ? color : Color.argb(80, 180, 180, 180));
      float barHeight = getHeight() * (i + 1) / 4f;
      float left = i * (width + gap);
      canvas.drawRoundRect(left, getHeight() - barHeight, left + width, getHeight(), 2, 2, paint);
    }
  }
}
