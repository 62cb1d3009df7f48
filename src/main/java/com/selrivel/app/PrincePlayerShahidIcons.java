/*
 * Draws small line icons on a 24-unit grid, either as a View that takes no focus or clicks, or
 * wrapped in a Drawable for use beside text. Callers pick an icon by a kind string: name maps an
 * index, forLabel matches keywords in a label written in several languages, and forType maps a
 * content type and falls back to forLabel. onDraw scales the grid to the shorter side, centres it,
 * and strokes or fills the shape chosen by kind. The nested Glyph drawable owns a private
 * instance, lays it out to its bounds on each draw and, when given a TextView, picks the kind
 * again from that view's current text.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * The color is fixed for the instance's lifetime, while kind stays mutable because Glyph rewrites
 * it before drawing.
 */
final class PrincePlayerShahidIcons extends View {
    /**
     * Paint, path and rect are shared across draws, so each case resets the path or sets the rect
     * before using it rather than allocating inside onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final int color;
    private String kind;

    /**
     * Private, so instances come only from make or from Glyph.
     */
    private PrincePlayerShahidIcons(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static View make(Context context, String kind, int color) {
        return new PrincePlayerShahidIcons(context, kind, color);
    }

    static Drawable glyph(Context context, String kind, int color) {
        return new Glyph(context, kind, color, null);
    }

    /**
     * The starting kind "more" is replaced on every draw by forLabel of the source's text, so the
     * icon follows later label changes without a new drawable.
     */
    static Drawable glyph(Context context, TextView source, int color) {
        return new Glyph(context, "more", color, source);
    }

    /**
     * Index 8 gives "search", 9 "back", 10 "more", and every other index, negatives included,
     * gives "play".
     */
    static String name(int index) {
        return index == 8 ? "search"
                : index == 10 ? "more"
                : index == 9 ? "back" : "play";
    }

    /**
     * Tests run in order and the first match wins, so a label with several keywords takes the
     * earliest: "Live sport" lowercases to "live sport", misses every test up to kids, then hits
     * "sport" and returns "sports" before the live test is reached. Each pattern is wrapped in .*
     * so it matches a substring anywhere; null and unmatched labels return "more".
     */
    static String forLabel(String label) {
        String value = label == null ? "" : label.toLowerCase();
        if (value.matches(".*(actualis|refresh|تحديث).*")) return "refresh";
        if (value.matches(".*(favor|favori|مفضل).*")) return "heart";
        if (value.matches(".*(langue|lang|لغة).*")) return "globe";
        if (value.matches(".*(rechercher|search|بحث).*")) return "search";
        // One combined test guards both kinds, and the inner test returns "list" when any sorting
        // word is present, so "sort back" gives "list" and only labels without one give "back".
        if (value.matches(".*(tri|sort|ترتيب|retour|back|رجوع).*")) {
            return value.matches(".*(tri|sort|ترتيب).*")
                    ? "list" : "back";
        }
        if (value.matches(".*(lecteur|player|مشغل|lire|lecture).*")) return "play";
        if (value.matches(".*(youtube).*")) return "youtube";
        if (value.matches(".*(netflix).*")) return "netflix";
        if (value.matches(".*(kids|enfant|أطفال).*")) return "kids";
        if (value.matches(".*(sport|match|مبار|رياض).*")) return "sports";
        if (value.matches(".*(setting|param|إعداد|اعداد).*")) return "gear";
        if (value.matches(".*(série|series|مسلسل).*")) return "series";
        if (value.matches(".*(film|movie|أفلام|فيلم).*")) return "film";
        if (value.matches(".*(direct|live|مباشر|بث).*")) return "live";
        return "more";
    }

    /**
     * Exact type strings map directly, with "matches" sharing "sports" and "link" drawing "list";
     * any other type, including null, falls through to the label keywords.
     */
    static String forType(String type, String label) {
        return "live".equals(type) ? "live"
                : "movie".equals(type) ? "film"
                : "series".equals(type) ? "series"
                : "kids".equals(type) ? "kids"
                : "youtube".equals(type) ? "youtube"
                : "netflix".equals(type) ? "netflix"
                : "sports".equals(type) || "matches".equals(type)
                ? "sports"
                : "settings".equals(type) ? "gear"
                : "home".equals(type) ? "home"
                : "link".equals(type) ? "list" : forLabel(label);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter side sets one uniform scale so the grid stays square; for a 48x96 view the
        // scale is 2, and the translate centres it with a top offset of (96-48)/2 = 24 px.
        float scale = Math.min(getWidth(), getHeight()) / 24f;
        canvas.translate((getWidth() - 24 * scale) / 2f,
                (getHeight() - 24 * scale) / 2f);
        canvas.scale(scale, scale);
        // Stroke settings are restored on every draw because fill() in an earlier case leaves the
        // shared paint in FILL style.
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Kinds without a case fall to the default, a plain circle of radius 8.
        switch (kind) {
            case "search":
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                canvas.drawLine(15.5f, 15.5f, 20.5f, 20.5f, paint);
                break;
            case "back":
                path.reset();
                path.moveTo(15f, 5f);
                path.lineTo(8f, 12f);
                path.lineTo(15f, 19f);
                canvas.drawPath(path, paint);
                break;
            case "home":
                path.reset();
                path.moveTo(3.5f, 11f);
                path.lineTo(12f, 4f);
                path.lineTo(20.5f, 11f);
                path.moveTo(6f, 9.5f);
                path.lineTo(6f, 20f);
                path.lineTo(18f, 20f);
                path.lineTo(18f, 9.5f);
                canvas.drawPath(path, paint);
                canvas.drawLine(10f, 20f, 10f, 14.5f, paint);
                canvas.drawLine(14f, 14.5f, 14f, 20f, paint);
                canvas.drawLine(10f, 14.5f, 14f, 14.5f, paint);
                break;
            case "profile":
                canvas.drawCircle(12f, 8f, 4f, paint);
                rect.set(4.5f, 14f, 19.5f, 26f);
                canvas.drawArc(rect, 200f, 140f, false, paint);
                break;
            case "film":
                rect.set(3, 5, 21, 19);
                canvas.drawRoundRect(rect, 2.5f, 2.5f, paint);
                canvas.drawLine(8, 5, 8, 19, paint);
                canvas.drawLine(16, 5, 16, 19, paint);
                canvas.drawLine(3, 9.5f, 8, 9.5f, paint);
                canvas.drawLine(3, 14.5f, 8, 14.5f, paint);
                canvas.drawLine(16, 9.5f, 21, 9.5f, paint);
                canvas.drawLine(16, 14.5f, 21, 14.5f, paint);
                break;
            case "series":
                rect.set(3, 6, 21, 18);
                canvas.drawRoundRect(rect, 2.5f, 2.5f, paint);
                canvas.drawLine(8, 21, 16, 21, paint);
                canvas.drawLine(8, 2.5f, 12, 6, paint);
                canvas.drawLine(16, 2.5f, 12, 6, paint);
                break;
            case "live":
                canvas.drawCircle(12f, 12f, 2f, paint);
                rect.set(7.5f, 7.5f, 16.5f, 16.5f);
                canvas.drawArc(rect, -45f, 90f, false, paint);
                canvas.drawArc(rect, 135f, 90f, false, paint);
                rect.set(3.5f, 3.5f, 20.5f, 20.5f);
                canvas.drawArc(rect, -45f, 90f, false, paint);
                canvas.drawArc(rect, 135f, 90f, false, paint);
                break;
            case "plus":
                canvas.drawLine(12f, 5f, 12f, 19f, paint);
                canvas.drawLine(5f, 12f, 19f, 12f, paint);
                break;
            case "kids":
                canvas.drawCircle(12f, 12f, 9f, paint);
                rect.set(7.5f, 8.5f, 16.5f, 17f);
                canvas.drawArc(rect, 20f, 140f, false, paint);
                // The face and smile are already stroked, so switching here makes only the two
                // eyes solid.
                fill();
                canvas.drawCircle(9f, 10f, 1.2f, paint);
                canvas.drawCircle(15f, 10f, 1.2f, paint);
                break;
            case "youtube":
                rect.set(2.5f, 5.5f, 21.5f, 18.5f);
                canvas.drawRoundRect(rect, 4.5f, 4.5f, paint);
                // The rounded outline stays stroked, and only the triangle drawn after this switch
                // is solid.
                fill();
                path.reset();
                path.moveTo(10f, 9f);
                path.lineTo(15f, 12f);
                path.lineTo(10f, 15f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case "netflix":
                canvas.drawLine(7f, 20f, 7f, 4f, paint);
                canvas.drawLine(17f, 4f, 17f, 20f, paint);
                canvas.drawLine(7f, 4f, 17f, 20f, paint);
                break;
            case "sports":
                canvas.drawCircle(12f, 12f, 9f, paint);
                path.reset();
                path.moveTo(12f, 8f);
                path.lineTo(15.8f, 10.8f);
                path.lineTo(14.3f, 15.2f);
                path.lineTo(9.7f, 15.2f);
                path.lineTo(8.2f, 10.8f);
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawLine(12f, 8f, 12f, 3.3f, paint);
                canvas.drawLine(15.8f, 10.8f, 20.3f, 9.3f, paint);
                canvas.drawLine(8.2f, 10.8f, 3.7f, 9.3f, paint);
                break;
            case "heart":
                path.reset();
                path.moveTo(12f, 20f);
                path.cubicTo(2f, 13f, 4f, 4f, 9f, 5f);
                path.cubicTo(11f, 5.3f, 12f, 7f, 12f, 7f);
                path.cubicTo(12f, 7f, 13f, 5.3f, 15f, 5f);
                path.cubicTo(20f, 4f, 22f, 13f, 12f, 20f);
                canvas.drawPath(path, paint);
                break;
            case "globe":
                canvas.drawCircle(12f, 12f, 9f, paint);
                rect.set(8f, 3f, 16f, 21f);
                canvas.drawOval(rect, paint);
                canvas.drawLine(3f, 12f, 21f, 12f, paint);
                break;
            case "refresh":
                rect.set(4f, 4f, 20f, 20f);
                canvas.drawArc(rect, -60f, 280f, false, paint);
                canvas.drawLine(17.5f, 2.5f, 18.5f, 6.5f, paint);
                canvas.drawLine(18.5f, 6.5f, 14.5f, 7.2f, paint);
                break;
            case "gear":
                canvas.drawCircle(12f, 12f, 3f, paint);
                canvas.drawCircle(12f, 12f, 6.8f, paint);
                // Eight teeth at 45-degree steps, each a radial stroke from radius 7.5 to 10;
                // tooth 2, at 90 degrees, runs from (12, 19.5) to (12, 22).
                for (int tooth = 0; tooth < 8; tooth++) {
                    double angle = tooth * Math.PI / 4d;
                    canvas.drawLine(
                            12f + (float) Math.cos(angle) * 7.5f,
                            12f + (float) Math.sin(angle) * 7.5f,
                            12f + (float) Math.cos(angle) * 10f,
                            12f + (float) Math.sin(angle) * 10f, paint);
                }
                break;
            case "list":
                for (int line = 0; line < 3; line++) {
                    // Rows sit at y = 6, 12 and 18, each with a point at x = 4.5 that the round
                    // cap turns into a dot.
                    float y = 6f + line * 6f;
                    canvas.drawLine(9f, y, 20f, y, paint);
                    canvas.drawPoint(4.5f, y, paint);
                }
                break;
            case "play":
                fill();
                path.reset();
                path.moveTo(7f, 4.5f);
                path.lineTo(19.5f, 12f);
                path.lineTo(7f, 19.5f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            case "more":
                fill();
                canvas.drawCircle(12f, 5f, 1.8f, paint);
                canvas.drawCircle(12f, 12f, 1.8f, paint);
                canvas.drawCircle(12f, 19f, 1.8f, paint);
                break;
            default:
                canvas.drawCircle(12f, 12f, 8f, paint);
                break;
        }
    }

    /**
     * Changes the shared paint only for the rest of the current draw, since onDraw sets STROKE
     * again at its start.
     */
    private void fill() { paint.setStyle(Paint.Style.FILL); }

    /**
     * Adapts the icon view to the Drawable API by drawing a private instance into its bounds; the
     * color comes only from the constructor argument.
     */
    private static final class Glyph extends Drawable {
        private final PrincePlayerShahidIcons icon;
        private final TextView source;
        private final int size;

        Glyph(Context context, String kind, int color, TextView source) {
            icon = new PrincePlayerShahidIcons(context, kind, color);
            this.source = source;
            // Intrinsic width and height are 20 dp in pixels, so at density 2.0 both are 40 px.
            size = Math.round(20 * context.getResources()
                    .getDisplayMetrics().density);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Empty bounds stop here, before the view is laid out or the canvas is touched.
            if (bounds.isEmpty()) return;
            if (source != null) {
                icon.kind = forLabel(String.valueOf(source.getText()));
            }
            // Layout must come before draw because onDraw takes its scale from getWidth and
            // getHeight; without it both stay 0 and the scale is 0.
            icon.layout(0, 0, bounds.width(), bounds.height());
            canvas.save();
            // The view draws from its own origin, so the canvas moves to the bounds' corner, and
            // the restore keeps that offset from reaching later drawing.
            canvas.translate(bounds.left, bounds.top);
            icon.draw(canvas);
            canvas.restore();
        }
    }
}
