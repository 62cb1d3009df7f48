/*
 * Custom-drawn views for the home screen: a darkening scrim, a backdrop with a colored bottom band
 * and light lines, a family of white line icons picked by an integer type, a filled crown shape,
 * and a focusable frame with a rounded focus ring. Every view reads its current width and height
 * inside its draw method, so all geometry scales with the laid-out size. The backdrop can take its
 * band color from the profile config when its context is MainActivity. The frame keeps focus
 * styling in fields set by its setters and reads them on each draw and focus change.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

final class HomeArt {

    static int RED = Color.rgb(229, 9, 20);

    /**
     * Paints three full-size gradient passes in order: left, bottom, then top; later passes cover
     * earlier ones where they overlap.
     */
    static class Scrim extends View {
        private final Paint paint = new Paint();

        Scrim(Context c) { super(c); }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();

            // base horizontal scrim — nearly opaque on the left,
            // fading to transparent towards the right.
            paint.setShader(new LinearGradient(0, 0, w * 0.60f, 0,
                    Color.argb(250, Color.red(TvUi.BACKGROUND), Color.green(TvUi.BACKGROUND), Color.blue(TvUi.BACKGROUND)),
                    Color.TRANSPARENT, Shader.TileMode.CLAMP));
            // CLAMP holds the end colors past the gradient's ends, so alpha 250 at x=0 falls to
            // transparent at 60% width and nothing is added right of that.
            canvas.drawRect(0, 0, w, h, paint);

            // bottom vertical fade into the background color
            paint.setShader(new LinearGradient(0, h * 0.30f, 0, h * 0.60f,
                    Color.TRANSPARENT, TvUi.BACKGROUND,
                    Shader.TileMode.CLAMP));
            // Transparent above 30% of the height and solid background below 60%; at h=1000 the
            // bottom 400 px are fully covered.
            canvas.drawRect(0, 0, w, h, paint);

            // top vignette
            paint.setShader(new LinearGradient(0, 0, 0, h * 0.18f,
                    Color.argb(190, Color.red(TvUi.BACKGROUND), Color.green(TvUi.BACKGROUND), Color.blue(TvUi.BACKGROUND)),
                    Color.TRANSPARENT, Shader.TileMode.CLAMP));
            // Alpha 190 at the top edge fades out by 18% of the height.
            canvas.drawRect(0, 0, w, h, paint);

            // Leaves the shared Paint without a shader after the last pass.
            paint.setShader(null);
        }
    }

    static class Stadium extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Stadium(Context c) { super(c); }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();

            // Dark base gradient over the full height, drawn first so every later layer sits on
            // it.
            paint.setShader(new LinearGradient(0, 0, 0, h, Color.rgb(10, 16, 30), Color.rgb(4, 6, 12), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);

            int pitch = Color.rgb(22, 80, 44);
            // Config color is read only when hosted by MainActivity; a parse exception keeps the
            // built-in green.
            if (getContext() instanceof MainActivity)
                try { pitch = Color.parseColor(NativeProfiles.config((MainActivity) getContext()).optString("matchStripColor", "#16502c")); }
                catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {}
            // The band fades from the pitch color to a third of each channel by integer division,
            // e.g. rgb(22, 80, 44) ends at rgb(7, 26, 14).
            paint.setShader(new LinearGradient(0, h * 0.62f, 0, h,
                    pitch,
                    Color.rgb(Color.red(pitch) / 3, Color.green(pitch) / 3, Color.blue(pitch) / 3),
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, h * 0.62f, w, h, paint);

            // Warm glow centered at 80% width, 15% height, with a radius of 35% of the width,
            // layered over both gradients.
            paint.setShader(new RadialGradient(w * 0.80f, h * 0.15f, w * 0.35f,
                    Color.argb(120, 255, 255, 235), Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);

            // The shader must be cleared, or the radial gradient would replace the solid line
            // color.
            paint.setShader(null);
            paint.setColor(Color.argb(70, 120, 130, 160));
            // Four 3 px lines at 28%, 36%, 44% and 52% of the height.
            for (int i = 0; i < 4; i++) {
                float y = h * (0.28f + i * 0.08f);
                canvas.drawRect(0, y, w, y + 3, paint);
            }

            // Black overlay from alpha 190 at the left to 60 at the right, darkening the whole
            // backdrop toward the left.
            paint.setShader(new LinearGradient(0, 0, w, 0,
                    Color.argb(190, 0, 0, 0), Color.argb(60, 0, 0, 0), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);
        }
    }

    /**
     * The type is fixed at construction; types 0, 1, 2, 3, 5 and 6 have their own shapes, and
     * every other value, 4 included, draws the default spoked circle.
     */
    static class Icon extends View {
        private final int type;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context c, int type) { super(c); this.type = type; }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float cx = w / 2f;
            float cy = h / 2f;
            // Half the shorter side, so each shape fits a square centered in the view; an 80×60
            // view gives s=30 and a stroke of 3.9 px.
            float s = Math.min(w, h) / 2f;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.13f);
            paint.setStrokeCap(Paint.Cap.ROUND);

            switch (type) {
                case 0:
                    // A mast from just above center to 95% of the height with two legs spreading
                    // ±0.45s, topped by a filled dot 0.3s above center.
                    float cup = s * 0.1f;
                    canvas.drawLine(cx, cy - cup, cx, h * 0.95f, paint);
                    canvas.drawLine(cx, cy + s * 0.2f, cx - s * 0.45f, h * 0.95f, paint);
                    canvas.drawLine(cx, cy + s * 0.2f, cx + s * 0.45f, h * 0.95f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy - s * 0.3f, s * 0.13f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    // Arcs around the dot at radii 0.3s and 0.6s, each widened by the cup; sweeps
                    // of -50..50° and 130..230° put one arc on the right and one on the left.
                    for (int lv = 1; lv <= 2; lv++) {
                        float r = lv * s * 0.3f;
                        RectF bow = new RectF(cx - r - cup, cy - r - s * 0.3f - cup, cx + r + cup, cy + r - s * 0.3f + cup);
                        canvas.drawArc(bow, -50f, 100f, false, paint);
                        canvas.drawArc(bow, 130f, 100f, false, paint);
                    }
                    break;
                case 1:
                    // A 1.7s×1.2s frame split into three columns by lines at ±0.45s; short
                    // horizontal lines at three heights appear only in the outer columns.
                    RectF tv = new RectF(cx - s * 0.85f, cy - s * 0.6f, cx + s * 0.85f, cy + s * 0.6f);
                    canvas.drawRoundRect(tv, s * 0.12f, s * 0.12f, paint);
                    canvas.drawLine(cx - s * 0.45f, tv.top, cx - s * 0.45f, tv.bottom, paint);
                    canvas.drawLine(cx + s * 0.45f, tv.top, cx + s * 0.45f, tv.bottom, paint);
                    for (int p = -1; p <= 1; p++) {
                        float y = cy + p * s * 0.35f;
                        canvas.drawLine(tv.left, y, cx - s * 0.45f, y, paint);
                        canvas.drawLine(cx + s * 0.45f, y, tv.right, y, paint);
                    }
                    break;
                case 2:
                    // Rounded frame with a base line below it and two lines meeting at cy − 0.62s,
                    // just above the frame's top edge at cy − 0.6s.
                    RectF arena = new RectF(cx - s * 0.85f, cy - s * 0.6f, cx + s * 0.85f, cy + s * 0.45f);
                    canvas.drawRoundRect(arena, s * 0.15f, s * 0.15f, paint);
                    canvas.drawLine(cx - s * 0.45f, cy + s * 0.85f, cx + s * 0.45f, cy + s * 0.85f, paint);
                    canvas.drawLine(cx - s * 0.5f, cy - s * 0.95f, cx, cy - s * 0.62f, paint);
                    canvas.drawLine(cx + s * 0.5f, cy - s * 0.95f, cx, cy - s * 0.62f, paint);
                    break;
                case 3:
                    // Outer ring of radius 0.85s around a filled pentagon whose five vertices lie
                    // at radius 0.32s, 72° apart, starting straight up at -90°.
                    canvas.drawCircle(cx, cy, s * 0.85f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    Path star = new Path();
                    for (int i = 0; i < 5; i++) {
                        double ang = Math.toRadians(-90 + i * 72);
                        float px = cx + (float) Math.cos(ang) * s * 0.32f;
                        float py = cy + (float) Math.sin(ang) * s * 0.32f;
                        if (i == 0) star.moveTo(px, py); else star.lineTo(px, py);
                    }
                    star.close();
                    canvas.drawPath(star, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    // Five spokes join each pentagon vertex to the ring along the same angles.
                    for (int i = 0; i < 5; i++) {
                        double ang = Math.toRadians(-90 + i * 72);
                        canvas.drawLine(cx + (float) Math.cos(ang) * s * 0.32f, cy + (float) Math.sin(ang) * s * 0.32f,
                                cx + (float) Math.cos(ang) * s * 0.85f, cy + (float) Math.sin(ang) * s * 0.85f, paint);
                    }
                    break;
                case 5:
                    // red rounded rect with white play triangle
                    paint.setStyle(Paint.Style.FILL);
                    // Filled shape on a fixed pure-red color, overriding the white set for all
                    // types above.
                    paint.setColor(Color.rgb(255, 0, 0));
                    RectF ytBox = new RectF(cx - s, cy - s * 0.65f, cx + s, cy + s * 0.65f);
                    canvas.drawRoundRect(ytBox, s * 0.3f, s * 0.3f, paint);
                    paint.setColor(Color.WHITE);
                    Path ytTri = new Path();
                    ytTri.moveTo(cx - s * 0.25f, cy - s * 0.35f);
                    ytTri.lineTo(cx + s * 0.4f, cy);
                    ytTri.lineTo(cx - s * 0.25f, cy + s * 0.35f);
                    ytTri.close();
                    canvas.drawPath(ytTri, paint);
                    break;
                case 6:
                    // two overlapping rounded rectangles
                    RectF back = new RectF(cx - s, cy - s * 0.4f, cx + s * 0.2f, cy + s * 0.4f);
                    // Each rectangle is 1.2s wide; they overlap over the middle 0.4s.
                    canvas.drawRoundRect(back, s * 0.3f, s * 0.3f, paint);
                    RectF front = new RectF(cx - s * 0.2f, cy - s * 0.4f, cx + s, cy + s * 0.4f);
                    canvas.drawRoundRect(front, s * 0.3f, s * 0.3f, paint);
                    break;
                default:
                    // Eight spokes every 45° from radius 0.6s to 0.9s, around circles of 0.6s and
                    // 0.25s.
                    for (int i = 0; i < 8; i++) {
                        double ang = Math.toRadians(i * 45);
                        canvas.drawLine(cx + (float) Math.cos(ang) * s * 0.6f, cy + (float) Math.sin(ang) * s * 0.6f,
                                cx + (float) Math.cos(ang) * s * 0.9f, cy + (float) Math.sin(ang) * s * 0.9f, paint);
                    }
                    canvas.drawCircle(cx, cy, s * 0.6f, paint);
                    canvas.drawCircle(cx, cy, s * 0.25f, paint);
                    break;
            }
        }
    }

    /**
     * Fills a RED polygon spanning the whole view: outer points at 25% height, dips at 60% height
     * and a center peak at the top edge.
     */
    static class Crown extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Crown(Context c) { super(c); }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            paint.setColor(RED);
            paint.setStyle(Paint.Style.FILL);
            Path p = new Path();
            p.moveTo(0, h);
            p.lineTo(0, h * 0.25f);
            p.lineTo(w * 0.25f, h * 0.6f);
            p.lineTo(w * 0.5f, 0);
            p.lineTo(w * 0.75f, h * 0.6f);
            p.lineTo(w, h * 0.25f);
            p.lineTo(w, h);
            p.close();
            canvas.drawPath(p, paint);
        }
    }

    /**
     * Rounded focus ring. Scales up slightly and paints a colored rounded
     * outline when focused; clips its content to the rounded rect.
     */
    static class Focus extends FrameLayout {
        private final GradientDrawable ring = new GradientDrawable();
        private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF outlineBounds = new RectF();
        private final Path artworkClip = new Path();
        /**
         * Stroke width used when focused, raised to at least 3 dp wherever it is read.
         */
        private final int stroke;
        private float corner;
        private float focusScale = 1.08f;
        private int borderColor = Color.WHITE;
        private boolean tinted;
        private int idleColor = Color.TRANSPARENT;
        /**
         * Zero means no outline is drawn while unfocused.
         */
        private int idleStroke = 0;

        Focus(Context c, float cornerPx, int strokePx) {
            super(c);
            stroke = strokePx;
            // Corners are at least 16 dp; the ring drawable uses a radius 1 dp smaller, never
            // below zero.
            corner = Math.max(cornerPx, TvUi.dp(c, 16));
            ring.setCornerRadius(Math.max(0, corner - TvUi.dp(c, 1)));
            // setWillNotDraw(false) lets the overridden draw run for this layout, which carries
            // both the clipping and the ring.
            setOutlineProvider(null); setClipToOutline(false); ring.setColor(Color.TRANSPARENT); setWillNotDraw(false);
            setFocusable(true); setClickable(true); setClipChildren(true);
            setForeground(null);
            PrincePlayerTheme.nativeFocus(this);
        }

        /**
         * Takes effect only on the next draw or focus change; it does not invalidate.
         */
        void tintFocus(boolean enabled) { tinted = enabled; }

        /**
         * Reapplies the ring for the current focus state so the new color shows without waiting
         * for a focus change.
         */
        void focusStyle(float scale, int color) {
            focusScale = scale;
            borderColor = color;
            updateRing(hasFocus());
            invalidate();
        }

        /**
         * While focused the ring keeps the border color, so only the stored idle values change
         * until focus is lost.
         */
        void idleOutline(int color, int strokePx) {
            idleColor = color;
            idleStroke = strokePx;
            if (!hasFocus()) ring.setStroke(strokePx, color);
            invalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            // Focused width is at least 3 dp; unfocused uses the idle stroke.
            int ringWidth = hasFocus() ? Math.max(stroke, TvUi.dp(getContext(), 3)) : idleStroke;
            float contentInset = FocusRingGeometry.contentInset(ringWidth);
            outlineBounds.set(
                    contentInset,
                    contentInset,
                    getWidth() - contentInset,
                    getHeight() - contentInset
            );
            artworkClip.reset();
            float artworkRadius = FocusRingGeometry.radius(corner, contentInset);
            artworkClip.addRoundRect(outlineBounds, artworkRadius, artworkRadius, Path.Direction.CW);
            // Children are clipped to the inset rounded rect, and the canvas is restored before
            // the outline so the ring is not clipped.
            int save = canvas.save();
            canvas.clipPath(artworkClip);
            super.draw(canvas);
            canvas.restoreToCount(save);
            // No ring width means no outline and no tint.
            if (ringWidth <= 0) return;
            // The outline sits one pixel inside the stroke inset; its corner radius shrinks by the
            // same inset, floored at zero.
            float outlineInset = FocusRingGeometry.strokeInset(ringWidth) + 1f;
            outlineBounds.set(outlineInset, outlineInset, getWidth() - outlineInset, getHeight() - outlineInset);
            // The translucent fill, alpha 45 of the border color, is drawn before the stroke so
            // the stroke stays on top.
            if (tinted && hasFocus()) {
                outlinePaint.setStyle(Paint.Style.FILL);
                outlinePaint.setColor(Color.argb(45, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor)));
                canvas.drawRoundRect(outlineBounds, Math.max(0, corner - outlineInset), Math.max(0, corner - outlineInset), outlinePaint);
            }
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(ringWidth);
            outlinePaint.setColor(hasFocus() ? borderColor : idleColor);
            canvas.drawRoundRect(outlineBounds, Math.max(0, corner - outlineInset), Math.max(0, corner - outlineInset), outlinePaint);
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            updateRing(gainFocus);
            animate().scaleX(gainFocus ? focusScale : 1f)
                    .scaleY(gainFocus ? focusScale : 1f).setDuration(150).start();
            // Raising elevation on focus draws the scaled frame above its siblings within the same
            // parent.
            setElevation(gainFocus ? 12f : 0);
            invalidate();
        }

        /**
         * Uses the same width and color rule as draw, with a 55-alpha fill only when tinted and
         * focused.
         */
        private void updateRing(boolean focused) {
            ring.setStroke(focused ? Math.max(stroke, TvUi.dp(getContext(), 3)) : idleStroke, focused ? borderColor : idleColor);
            ring.setColor(tinted && focused ? Color.argb(55, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor)) : Color.TRANSPARENT);
        }
    }
}
