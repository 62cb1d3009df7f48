/*
 * Paints a fixed logo: two filled outlines built once from path strings plus three colored
 * circles, all laid out in a 901x255 design space that is scaled to fit the view inside a padding
 * and centred. The path helper turns the strings into Path objects while the fields initialise, so
 * a malformed string makes construction fail. The clear flag decides whether an opaque dark
 * background is painted first.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class PrincePlayerShahidLogo extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Coordinates are absolute in the 901x255 design space that onDraw scales down.
     */
    private final Path stem = path("M 553.199219 173.859375 L 553.199219 0 L 495.207031 0 L 495.207031 231.847656 L 842.980469 231.847656 L 842.980469 255 L 900.972656 255 L 900.972656 173.859375 Z");
    private final Path letters = path("M 104.765625 154.28125 L 104.765625 173.859375 L 0.0195312 173.859375 L 0.0195312 231.847656 L 451.804688 231.847656 L 451.804688 117.515625 C 451.804688 68.601562 412.027344 28.824219 363.113281 28.824219 C 336.558594 28.824219 308.980469 41.820312 294.570312 64.402344 C 224.890625 63.210938 191.414062 117.96875 212.632812 173.914062 L 162.871094 173.914062 L 162.871094 146.851562 C 162.871094 129.488281 160.089844 117.683594 153.339844 104.066406 C 130.074219 57.082031 78.097656 38.472656 16.304688 60.261719 L 16.304688 113.597656 C 43.371094 104.464844 104.824219 89.199219 104.824219 154.28125 Z M 285.546875 117.117188 C 301.207031 117.117188 313.917969 129.882812 313.917969 145.488281 L 313.917969 173.859375 L 285.546875 173.859375 C 269.886719 173.859375 257.175781 161.148438 257.175781 145.488281 C 257.175781 129.828125 269.945312 117.117188 285.546875 117.117188 Z M 367.257812 173.914062 L 367.257812 144.695312 C 367.257812 122.5625 358.914062 102.308594 345.296875 86.929688 C 350.519531 83.867188 356.589844 82.105469 363.058594 82.105469 C 382.578125 82.105469 398.410156 97.996094 398.410156 117.457031 L 398.410156 173.859375 L 367.257812 173.859375 Z");
    /**
     * When true the background stays transparent; the one-argument constructor passes false.
     */
    private final boolean clear;

    PrincePlayerShahidLogo(Context context) { this(context, false); }

    PrincePlayerShahidLogo(Context context, boolean clear) {
        super(context);
        this.clear = clear;
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setContentDescription("Shahid");
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!clear) canvas.drawColor(0xff080d14);
        // Padding is 3.5% of the width but never under 3 px.
        float padding = Math.max(3f, getWidth() * .035f);
        // The smaller ratio makes the design fit both ways: for a 200x80 view, padding is 7, width
        // gives 186/901 ≈ 0.206 and height 66/255 ≈ 0.259, so 0.206 wins and the logo is about 186
        // by 52.6 px, offset 7 px across and about 13.7 px down.
        float scale = Math.min((getWidth() - padding * 2f) / 901f,
                (getHeight() - padding * 2f) / 255f);
        // Save and restore keep the translate and scale from outliving this method.
        canvas.save();
        canvas.translate((getWidth() - 901f * scale) / 2f,
                (getHeight() - 255f * scale) / 2f);
        canvas.scale(scale, scale);
        paint.setColor(Color.WHITE);
        canvas.drawPath(stem, paint);
        canvas.drawPath(letters, paint);
        paint.setColor(0xff00d358);
        canvas.drawCircle(632.87110f, 86.92969f, 36.2f, paint);
        paint.setColor(0xff00cc99);
        canvas.drawCircle(748.79297f, 86.92969f, 36.2f, paint);
        paint.setColor(0xff0099ff);
        canvas.drawCircle(864.71484f, 86.92969f, 36.2f, paint);
        canvas.restore();
    }

    /**
     * Reads single-space-separated tokens with absolute commands only: M and L take two numbers, C
     * takes six and Z none. Any other token where a command is expected throws
     * IllegalArgumentException, and a command with too few numbers ends in an index exception.
     */
    private static Path path(String feed) {
        Path result = new Path();
        String[] parts = feed.split(" ");
        for (int index = 0; index < parts.length; ) {
            String command = parts[index++];
            if (command.equals("M")) {
                result.moveTo(Float.parseFloat(parts[index++]),
                        Float.parseFloat(parts[index++]));
            } else if (command.equals("L")) {
                result.lineTo(Float.parseFloat(parts[index++]),
                        Float.parseFloat(parts[index++]));
            } else if (command.equals("C")) {
                result.cubicTo(Float.parseFloat(parts[index++]),
                        Float.parseFloat(parts[index++]),
                        Float.parseFloat(parts[index++]),
                        Float.parseFloat(parts[index++]),
                        Float.parseFloat(parts[index++]),
                        Float.parseFloat(parts[index++]));
            } else if (command.equals("Z")) {
                result.close();
            } else {
                throw new IllegalArgumentException("Invalid logo path");
            }
        }
        return result;
    }
}
