/*
 * Draws intro artwork from code, with no image assets. Backdrop is a view that paints a dark base,
 * a radial glow and four thin diagonal lines, each placed as a fraction of its current size.
 * Wordmark is a stateful drawable that fills its bounds, centres two text lines and adds an inset
 * outline while its host is focused or pressed.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

final class PrincePlayerIntroArt {
    private PrincePlayerIntroArt() {}

    /**
     * Not focusable, so directional navigation passes over it to the controls laid on top.
     */
    static final class Backdrop extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        Backdrop(Context context) {
            super(context);
            setFocusable(false);
            line.setStyle(Paint.Style.STROKE);
            line.setColor(0x66e8a93a);
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            canvas.drawColor(0xff050008);
            // The gradient is rebuilt on every draw because its centre and radius follow the
            // current size; it fades to transparent at the radius, so the base colour shows beyond
            // it.
            fill.setShader(new RadialGradient(width * .66f, height * .45f, width * .55f,
                    0xd0521a78, 0x00050008, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, fill);
            // For example, a 1080-high view gets a stroke of 3.6, and a 200-high view gets 1
            // instead of about 0.67.
            line.setStrokeWidth(Math.max(1f, height / 300f));
            canvas.drawLine(width * .28f, height * .98f, width, height * .50f, line);
            canvas.drawLine(width * .34f, height * .99f, width, height * .62f, line);
            canvas.drawLine(width * .45f, height, width, height * .74f, line);
            canvas.drawLine(width * .30f, height * .30f, width * .62f, height * .10f, line);
        }
    }

    static final class Wordmark extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float stroke;
        private boolean focused;
        Wordmark(float dp) { stroke = Math.max(2, dp); }
        @Override public boolean isStateful() { return true; }
        /**
         * Focused and pressed both count as highlighted. The method returns true only when the
         * flag actually flips, which tells the caller a redraw is needed.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean next = false;
            for (int state : states) if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed) next = true;
            boolean changed = next != focused;
            focused = next;
            return changed;
        }
        @Override public void draw(Canvas canvas) {
            float w = getBounds().width(), h = getBounds().height();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff170a26);
            canvas.drawRect(getBounds(), paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC));
            paint.setColor(0xfff39a1e);
            // Sizes follow the bounds width: at 400 wide the first line is 80 px on a baseline at
            // 45% of the height, and the second is 52 px and 68 px lower.
            paint.setTextSize(w * .20f);
            canvas.drawText("PRINCE", getBounds().left + w / 2f, getBounds().top + h * .45f, paint);
            paint.setColor(0xffffffff);
            paint.setTextSize(w * .13f);
            canvas.drawText("INTRO", getBounds().left + w / 2f, getBounds().top + h * .45f + w * .17f, paint);
            if (focused) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                paint.setColor(0xffffffff);
                // Insetting by half the stroke keeps the whole outline inside the bounds instead
                // of half clipped.
                canvas.drawRect(getBounds().left + stroke / 2f, getBounds().top + stroke / 2f,
                        getBounds().right - stroke / 2f, getBounds().bottom - stroke / 2f, paint);
            }
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
