/*
 * Draws one flat icon chosen by the key string given to the constructor, on a 100-by-100 design
 * grid scaled into the largest centered square of the view. onDraw sets the translate and scale
 * once, then runs the one branch whose key matches. That branch draws its shapes in painting order
 * with small fill, triangle, ring, dot and line helpers, so later shapes cover earlier ones. Every
 * branch and helper shares one anti-aliased Paint, and a key that matches no branch gets the
 * drawing in the last branch.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class PrincePlayerIntroIcons extends View {
    private final String key;
    /**
     * Shared by every helper and branch. Each call sets the style and color it needs, but the
     * stroke width and the round cap set by line stay on the paint for later strokes, including
     * strokes in later onDraw calls.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PrincePlayerIntroIcons(Context context, String key) {
        super(context);
        this.key = key;
        setFocusable(false);
    }

    /**
     * Filled rounded rectangle in design units; the same radius is used for the x and y corners.
     */
    private void fill(Canvas canvas, int color, RectF rect, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    /**
     * Filled triangle through three points; a new Path is built on each call, so nothing carries
     * over between triangles.
     */
    private void tri(Canvas canvas, int color, float ax, float ay, float bx, float by, float cx, float cy) {
        Path path = new Path();
        path.moveTo(ax, ay);
        path.lineTo(bx, by);
        path.lineTo(cx, cy);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }

    /**
     * Stroked circle; the stroke is centered on the radius, so it spans radius ± width/2.
     */
    private void ring(Canvas canvas, int color, float cx, float cy, float radius, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    private void dot(Canvas canvas, int color, float cx, float cy, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Stroked segment with round caps, so each end reaches width/2 past its given point.
     */
    private void line(Canvas canvas, int color, float ax, float ay, float bx, float by, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        canvas.drawLine(ax, ay, bx, by, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Draws into the largest centered square: a 200x100 view gives size 100, scale 1 and a
        // shift of (50, 0), so design point (50, 50) lands at pixel (100, 50).
        float size = Math.min(getWidth(), getHeight());
        float scale = size / 100f;
        // save here and restore at the end keep the translate and scale from reaching whatever the
        // canvas draws next.
        canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        canvas.scale(scale, scale);

        // "live": two lines meeting above a rounded rectangle that holds an inner panel, a dot and
        // a bar.
        if ("live".equals(key)) {
            line(canvas, 0xFF6A2C91, 36, 14, 50, 28, 4);
            line(canvas, 0xFF6A2C91, 64, 14, 50, 28, 4);
            fill(canvas, 0xFF2D6FD6, new RectF(10, 28, 90, 82), 10f);
            fill(canvas, 0xFFBFD8FF, new RectF(18, 35, 82, 74), 6f);
            dot(canvas, 0xFFE0312B, 32, 54, 8);
            line(canvas, 0xFF2D6FD6, 46, 54, 72, 54, 6);
        } else if ("shahid".equals(key)) {
            dot(canvas, 0xFF0E9A8A, 50, 50, 38);
            ring(canvas, 0xFFF3EEE6, 50, 50, 28, 5);
            tri(canvas, 0xFFF3EEE6, 42, 36, 42, 64, 66, 50);
        } else if ("youtube".equals(key)) {
            fill(canvas, 0xFFE0312B, new RectF(8, 24, 92, 76), 16f);
            tri(canvas, 0xFFFFFFFF, 41, 38, 41, 62, 64, 50);
        } else if ("netflix".equals(key)) {
            fill(canvas, 0xFFB20710, new RectF(24, 10, 40, 90), 2f);
            fill(canvas, 0xFFB20710, new RectF(60, 10, 76, 90), 2f);
            Path path = new Path();
            path.moveTo(24, 10);
            path.lineTo(40, 10);
            path.lineTo(76, 90);
            path.lineTo(60, 90);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE50914);
            canvas.drawPath(path, paint);
        } else if ("quit".equals(key)) {
            fill(canvas, 0xFF205BA5, new RectF(18, 18, 54, 84), 7f);
            line(canvas, 0xFFF3EEE6, 48, 50, 86, 50, 7);
            line(canvas, 0xFFF3EEE6, 72, 36, 86, 50, 7);
            line(canvas, 0xFFF3EEE6, 72, 64, 86, 50, 7);
        } else if ("matches".equals(key)) {
            fill(canvas, 0xFF096B64, new RectF(6, 14, 94, 88), 12f);
            fill(canvas, 0xFF0E9782, new RectF(13, 21, 87, 81), 6f);
            line(canvas, 0xFF8DE4CB, 50, 23, 50, 79, 2);
            line(canvas, 0xFF8DE4CB, 13, 38, 26, 38, 2);
            line(canvas, 0xFF8DE4CB, 26, 38, 26, 64, 2);
            line(canvas, 0xFF8DE4CB, 26, 64, 13, 64, 2);
            line(canvas, 0xFF8DE4CB, 87, 38, 74, 38, 2);
            line(canvas, 0xFF8DE4CB, 74, 38, 74, 64, 2);
            line(canvas, 0xFF8DE4CB, 74, 64, 87, 64, 2);
            dot(canvas, 0x55042D40, 52, 54, 26);
            dot(canvas, 0xFFFFFFFF, 50, 49, 24);
            ring(canvas, 0xFF17314A, 50, 49, 24, 3);
            Path star = new Path();
            // Vertices lie at radius 9 around (50, 49), starting straight up (-90 degrees) and
            // stepping 72 degrees, so i = 1 sits at about (58.6, 46.2).
            for (int i = 0; i < 5; i++) {
                double angle = -Math.PI / 2 + i * 2 * Math.PI / 5;
                float x = 50 + (float) Math.cos(angle) * 9;
                float y = 49 + (float) Math.sin(angle) * 9;
                if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF17314A);
            canvas.drawPath(star, paint);
            // Spokes run from each pentagon vertex out to radius 23, one unit inside the ring at
            // 24.
            for (int i = 0; i < 5; i++) {
                double angle = -Math.PI / 2 + i * 2 * Math.PI / 5;
                line(canvas, 0xFF17314A, 50 + (float) Math.cos(angle) * 9, 49 + (float) Math.sin(angle) * 9,
                        50 + (float) Math.cos(angle) * 23, 49 + (float) Math.sin(angle) * 23, 2);
            }
            dot(canvas, 0xFFFFFFFF, 83, 18, 10);
            dot(canvas, 0xFFEE4058, 83, 18, 6);
        } else if ("sport".equals(key) || "sports".equals(key)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(7);
            paint.setColor(0xFFE29A16);
            // The arcs start at 70 and -105 degrees and each sweeps 215 degrees clockwise; with
            // useCenter false only the curve is drawn.
            canvas.drawArc(new RectF(10, 22, 42, 57), 70, 215, false, paint);
            canvas.drawArc(new RectF(58, 22, 90, 57), -105, 215, false, paint);
            Path trophy = new Path();
            trophy.moveTo(26, 16);
            trophy.lineTo(74, 16);
            trophy.lineTo(69, 43);
            trophy.quadTo(67, 60, 50, 65);
            trophy.quadTo(33, 60, 31, 43);
            trophy.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFC541);
            canvas.drawPath(trophy, paint);
            line(canvas, 0xFFFFE9A4, 34, 24, 37, 42, 4);
            fill(canvas, 0xFFE29A16, new RectF(44, 62, 56, 78), 2f);
            fill(canvas, 0xFFFFC541, new RectF(33, 76, 67, 84), 3f);
            fill(canvas, 0xFF17314A, new RectF(24, 84, 76, 94), 4f);
            dot(canvas, 0xFF0D8685, 50, 36, 9);
        } else if ("kids".equals(key)) {
            dot(canvas, 0xFFFFC21A, 50, 54, 36);
            ring(canvas, 0xFFE08A00, 50, 54, 36, 4);
            dot(canvas, 0xFF3A2A18, 38, 48, 5);
            dot(canvas, 0xFF3A2A18, 62, 48, 5);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setColor(0xFF3A2A18);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Runs from 20 to 160 degrees, which is the lower part of its oval, since angles run
            // clockwise from the x-axis.
            canvas.drawArc(new RectF(34, 50, 66, 78), 20, 140, false, paint);
            line(canvas, 0xFFE0312B, 50, 18, 44, 8, 5);
            line(canvas, 0xFFE0312B, 50, 18, 56, 8, 5);
        } else if ("movie".equals(key)) {
            fill(canvas, 0xFF2B2233, new RectF(12, 40, 88, 86), 6f);
            fill(canvas, 0xFFF39A1E, new RectF(12, 22, 88, 40), 5f);
            for (int i = 0; i < 4; i++) {
                int x = i * 18;
                tri(canvas, 0xFF2B2233, x + 22, 22, x + 32, 22, x + 22, 40);
            }
            tri(canvas, 0xFFF3EEE6, 42, 52, 42, 76, 64, 64);
        } else if ("series".equals(key)) {
            fill(canvas, 0xFFC9A6E8, new RectF(22, 12, 90, 62), 8f);
            fill(canvas, 0xFF9C5BD0, new RectF(14, 24, 82, 74), 8f);
            fill(canvas, 0xFF5A1E8C, new RectF(6, 36, 74, 86), 8f);
            tri(canvas, 0xFFF3EEE6, 32, 50, 32, 72, 52, 61);
        } else if ("trends".equals(key)) {
            fill(canvas, 0xFFF39A1E, new RectF(12, 58, 30, 88), 3f);
            fill(canvas, 0xFFE0632B, new RectF(40, 40, 58, 88), 3f);
            fill(canvas, 0xFFC02A2A, new RectF(68, 20, 86, 88), 3f);
            line(canvas, 0xFF5A1E8C, 14, 44, 50, 22, 5);
            tri(canvas, 0xFF5A1E8C, 40, 12, 62, 18, 52, 34);
        } else if ("topmovies".equals(key) || "topseries".equals(key)) {
            boolean film = "topmovies".equals(key);
            fill(canvas, film ? 0xFF2B2233 : 0xFF5A1E8C, new RectF(8, 30, 92, 88), 8f);
            if (film) {
                for (int i = 0; i < 4; i++) {
                    fill(canvas, 0xFFF3EEE6, new RectF(14 + i * 20, 36, 22 + i * 20, 44), 2f);
                    fill(canvas, 0xFFF3EEE6, new RectF(14 + i * 20, 74, 22 + i * 20, 82), 2f);
                }
            } else fill(canvas, 0xFFC9A6E8, new RectF(16, 38, 84, 80), 5f);
            Path crown = new Path();
            // Ten vertices, 36 degrees apart from straight up around (50, 40), alternate between
            // radius 30 and 13, giving a five-pointed star.
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2 + i * Math.PI / 5;
                float radius = i % 2 == 0 ? 30 : 13;
                float x = 50 + (float) Math.cos(angle) * radius;
                float y = 40 + (float) Math.sin(angle) * radius;
                if (i == 0) crown.moveTo(x, y); else crown.lineTo(x, y);
            }
            crown.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFC21A);
            canvas.drawPath(crown, paint);
            ring(canvas, 0xFFB57F00, 50, 40, 0.1f, 0.1f);
        } else if ("settings".equals(key)) {
            // "settings": eight thick spokes every 45 degrees from radius 26 to 40, then a disc of
            // radius 30 over their inner ends and a small center disc.
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4;
                line(canvas, 0xFF5B5470, 50 + (float) Math.cos(angle) * 26,
                        50 + (float) Math.sin(angle) * 26,
                        50 + (float) Math.cos(angle) * 40,
                        50 + (float) Math.sin(angle) * 40, 12);
            }
            dot(canvas, 0xFF5B5470, 50, 50, 30);
            dot(canvas, 0xFFF3EEE6, 50, 50, 12);
        } else {
            dot(canvas, 0xFF2D9CDB, 50, 50, 38);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(0xFFF3EEE6);
            canvas.drawOval(new RectF(30, 12, 70, 88), paint);
            line(canvas, 0xFFF3EEE6, 12, 50, 88, 50, 4);
            line(canvas, 0xFFF3EEE6, 20, 30, 80, 30, 3);
            line(canvas, 0xFFF3EEE6, 20, 70, 80, 70, 3);
        }
        canvas.restore();
    }
}
