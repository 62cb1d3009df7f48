/*
 * Draws a placeholder poster card: a rounded gradient background, two faint circles, an outlined
 * icon, a centered wrapped title and a bottom label. The size-dependent objects (the gradient
 * shader, the text size and the title layout) are built in onBoundsChange and reused by draw, so
 * nothing is drawn until bounds have been set at least once. Alpha is applied by drawing the whole
 * card into an offscreen layer rather than by changing each paint.
 */
package com.selrivel.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

final class PosterPlaceholder extends Drawable {
    private final String title;
    private final String label;
    private final boolean series;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient gradient;
    private StaticLayout titleLayout;
    private int alpha = 255;

    PosterPlaceholder(String title, String kind, String label) {
        // A null or blank title falls back to a fixed default title, so the layout always has
        // text; any other title is trimmed.
        this.title = title == null || title.trim().isEmpty() ? "Prince Ultra" : title.trim();
        this.label = label;
        // Only the kinds "series" and "episode" select the series gradient base and the series
        // icon; any other kind, null included, gets the other style.
        series = "series".equals(kind) || "episode".equals(kind);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        float width = bounds.width();
        float height = bounds.height();
        int base = series ? 0xFF244B70 : 0xFF482643;
        gradient = new LinearGradient(0, 0, width, height, new int[]{
                0xFF102540, base, 0xFF101C31
        }, null, Shader.TileMode.CLAMP);
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // The text size is the smaller of 11% of the width and 7.5% of the height, with a floor of
        // 10 px; for 200×300 bounds that is min(22, 22.5) = 22.
        text.setTextSize(Math.max(10f, Math.min(width * 0.11f, height * 0.075f)));
        // Wrapping at 80% of the width, combined with the 10% shift in draw, keeps the block
        // horizontally centered; at most three lines are shown, and the last is ellipsized. The
        // floor of 1 keeps the width positive for empty bounds.
        titleLayout = StaticLayout.Builder.obtain(title, 0, title.length(), text,
                        Math.max(1, (int) (width * 0.80f)))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setMaxLines(3)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(false)
                .build();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // Empty bounds, or a drawable that never received bounds and so has no layout, draw
        // nothing.
        if (width < 1f || height < 1f || titleLayout == null) return;
        // saveLayerAlpha composites everything drawn until the final restore at the stored alpha;
        // at full alpha a plain save is enough to undo the translation.
        if (alpha < 255) {
            canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, alpha);
        } else {
            canvas.save();
        }
        // After this translation, every later coordinate is a fraction of the width or height
        // measured from the card's own corner.
        canvas.translate(bounds.left, bounds.top);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(gradient);
        canvas.drawRoundRect(0, 0, width, height, width * 0.08f, width * 0.08f, paint);
        // The shader must be cleared, or the circles would be painted with the gradient instead of
        // their flat translucent colors.
        paint.setShader(null);
        paint.setColor(0x1638BDF8);
        canvas.drawCircle(width * 0.90f, height * 0.12f, width * 0.62f, paint);
        paint.setColor(0x10FFFFFF);
        canvas.drawCircle(width * 0.05f, height * 0.85f, width * 0.60f, paint);

        // Outline icon: a TV for series, a clapperboard otherwise.
        float iconWidth = width * 0.44f;
        // The icon height is capped at 65% of its width so short, wide bounds don't stretch it;
        // for 200×300, width 88 gives a height of min(60, 57.2) = 57.2.
        float iconHeight = Math.min(height * 0.20f, iconWidth * 0.65f);
        float left = width * 0.28f;
        float top = height * 0.23f;
        paint.setColor(0xFF70C6EC);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, width * 0.017f));
        canvas.drawRoundRect(left, top, left + iconWidth, top + iconHeight,
                width * 0.035f, width * 0.035f, paint);
        if (series) {
            // The two lines meet at the horizontal center, just under the frame's top edge, and
            // form a V inside the frame.
            canvas.drawLine(width * 0.43f, top + height * 0.02f, width * 0.50f, top + height * 0.09f, paint);
            canvas.drawLine(width * 0.57f, top + height * 0.02f, width * 0.50f, top + height * 0.09f, paint);
        } else {
            // A bar across the top quarter of the frame, with two slanted strokes above it, forms
            // the clapperboard top.
            canvas.drawLine(left, top + iconHeight * 0.25f, left + iconWidth, top + iconHeight * 0.25f, paint);
            canvas.drawLine(left + iconWidth * 0.30f, top, left + iconWidth * 0.20f, top + iconHeight * 0.25f, paint);
            canvas.drawLine(left + iconWidth * 0.65f, top, left + iconWidth * 0.55f, top + iconHeight * 0.25f, paint);
        }

        // This nested save is undone before the label is drawn, so the label uses the card
        // coordinates rather than the title offset.
        canvas.save();
        canvas.translate(width * 0.10f, height * 0.50f);
        titleLayout.draw(canvas);
        canvas.restore();
        // The shared paint is still in stroke mode from the icon, so it is switched back to fill
        // for the label text.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF9CAEC3);
        paint.setTextSize(Math.max(7f, width * 0.07f));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, width * 0.50f, height * 0.92f, paint);
        // Pops the layer or save from the start of draw.
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // The value is only stored here and takes effect at the next draw through saveLayerAlpha.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the shape paint, which also draws the label, receives the filter; the title's text
        // paint does not.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The card reports itself as translucent because its rounded corners leave pixels
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
