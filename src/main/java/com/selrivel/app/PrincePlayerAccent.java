/*
 * Applies the selected theme palette to buttons, dialogs, focus frames and crown glyphs, working
 * only on views whose context unwraps to an Activity. Most entry points first call activity() and
 * styled(); they do nothing when no Activity is found or no custom theme, selection colour or
 * explicit card focus is active. The exception is nativeFocus, which also runs unstyled and then
 * falls back to the view's own focusStyle method. tree walks a view hierarchy and hands each
 * Button to button() and each TextView to crown(). Palette slots 1, 2 and 4 serve as panel fill,
 * accent and idle stroke. nativePalette and nativeFocus reach other classes' private members by
 * reflection and throw IllegalStateException when those members are missing.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class PrincePlayerAccent {
    private static final int BASE_SCALE = 2129658429;
    private static final int BUTTON = 2129658428;

    private PrincePlayerAccent() {}

    static boolean styled(Activity activity) {
        return PrincePlayerTheme.selected(activity)
                || PrincePlayerSelectionColor.custom(activity)
                || PrincePlayerCardFocus.explicit(activity);
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity, and returns null when the chain
     * ends elsewhere. The self-reference check stops a wrapper whose base context is itself from
     * looping forever.
     */
    static Activity activity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) break;
            current = base;
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    /**
     * Copies the first four palette entries, in order, into the static int fields of TvUi by
     * reflection. If TvUi is absent the call does nothing, but a missing or mistyped field throws.
     */
    static void nativePalette(Context context) {
        Activity activity = activity(context);
        if (activity == null || !styled(activity)) return;
        int[] colors = PrincePlayerTheme.palette(activity);
        try {
            Class<?> tvUi = Class.forName("com.selrivel.app.TvUi");
            String[] names = {"BACKGROUND", "PANEL", "ACCENT", "TEXT"};
            for (int i = 0; i < names.length; i++) {
                Field field = tvUi.getDeclaredField(names[i]);
                field.setAccessible(true);
                field.setInt(null, colors[i]);
            }
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Native palette contract changed", error);
        }
    }

    static void dialog(AlertDialog dialog) {
        Activity activity = activity(dialog.getContext());
        if (activity == null) return;
        PrincePlayerDialogs.style(activity, dialog);
    }

    private static GradientDrawable box(int fill, int stroke, int width, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(radius);
        drawable.setStroke(width, stroke);
        return drawable;
    }

    /**
     * Rebuilds the button background on every focus change. StateListDrawable picks the first
     * matching state, so focused must come before pressed and the empty default must come last. A
     * view that is both focused and pressed therefore shows the lighter 0x55 accent tint. The
     * active stroke is 2dp rounded and at least 1px; at density 1.5 that gives 3px.
     */
    private static void buttonState(View view) {
        Activity activity = activity(view.getContext());
        if (activity == null || !styled(activity)) return;
        int[] colors = PrincePlayerTheme.palette(activity);
        float density = view.getResources().getDisplayMetrics().density;
        int strokeWidth = Math.max(1, Math.round(2 * density));
        int accent = colors[2];
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, box(0x55000000 | (accent & 0xFFFFFF), accent, strokeWidth, 14 * density));
        states.addState(new int[] {android.R.attr.state_pressed}, box(0x88000000 | (accent & 0xFFFFFF), accent, strokeWidth, 14 * density));
        states.addState(new int[0], box(colors[1], colors[4], Math.max(1, Math.round(density)), 14 * density));
        view.setBackground(states);
        if (view instanceof TextView) ((TextView) view).setTextColor(0xFFFFFFFF);
    }

    static void button(View view) {
        Activity activity = activity(view.getContext());
        if (activity == null || !styled(activity) || !(view instanceof Button)) return;
        // Wrap the existing focus listener only once so the styled background follows focus changes.
        if (view.getTag(BUTTON) == null || view.getOnFocusChangeListener() != view.getTag(BUTTON)) {
            View.OnFocusChangeListener original = view.getOnFocusChangeListener();
            View.OnFocusChangeListener listener = (target, hasFocus) -> {
                if (original != null) original.onFocusChange(target, hasFocus);
                buttonState(target);
            };
            view.setTag(BUTTON, listener);
            view.setOnFocusChangeListener(listener);
        }
        buttonState(view);
    }

    /**
     * Walks up the view's class chain to find HomeArt$Focus, so subclasses work too; any other
     * view returns quietly.
     */
    static void nativeFocus(View view) {
        Activity activity = activity(view.getContext());
        if (activity == null) return;
        try {
            Class<?> focus = view.getClass();
            while (focus != null && !focus.getName().equals("com.selrivel.app.HomeArt$Focus")) {
                focus = focus.getSuperclass();
            }
            if (focus == null) return;
            Field focusScale = focus.getDeclaredField("focusScale");
            Field corner = focus.getDeclaredField("corner");
            focusScale.setAccessible(true);
            corner.setAccessible(true);
            // The first focusScale read is cached on the view. Later calls clamp from that base
            // even if focus styling has since changed the field.
            Object stored = view.getTag(BASE_SCALE);
            float original = stored instanceof Float ? (Float) stored : focusScale.getFloat(view);
            view.setTag(BASE_SCALE, original);
            // The effective scale never exceeds the view's own base. For example, a base of 1.1
            // with a related-focus scale of 1.05 gives 1.05.
            float scale = Math.min(original, PrincePlayerRelatedFocus.scale(activity));
            if (styled(activity)) {
                PrincePlayerShahidVisuals.nativeFocusRing(view, corner.getFloat(view), scale,
                        PrincePlayerTheme.palette(activity)[2]);
            } else {
                Field border = focus.getDeclaredField("borderColor");
                border.setAccessible(true);
                Method method = focus.getDeclaredMethod("focusStyle", float.class, int.class);
                method.setAccessible(true);
                method.invoke(view, scale, border.getInt(view));
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Native focus contract changed", error);
        }
    }

    /**
     * Remembers the tint it was drawn with, so crown() can tell whether an existing span already
     * matches.
     */
    static final class CrownSpan extends ImageSpan {
        final int color;
        CrownSpan(Drawable drawable, int color) {
            super(drawable, ImageSpan.ALIGN_BASELINE);
            this.color = color;
        }
    }

    /**
     * Replaces each crown code point in the text with a tinted vector drawable sized to the text,
     * at least 12px. The first loop checks whether every occurrence already carries a CrownSpan of
     * the same colour and height. If so, it returns without calling setText, so repeated passes
     * from tree() do not rebuild the text.
     */
    static void crown(TextView view, int color) {
        CharSequence current = view.getText();
        if (current == null || nextCrown(current, 0) < 0) return;
        int size = Math.max(12, Math.round(view.getTextSize()));
        boolean current_stable = true;
        boolean spanned = current instanceof Spanned;
        for (int index = nextCrown(current, 0); index >= 0; index = nextCrown(current, crownEnd(current, index))) {
            boolean found = false;
            if (spanned) {
                CrownSpan[] spans = ((Spanned) current).getSpans(index, crownEnd(current, index), CrownSpan.class);
                for (CrownSpan span : spans) {
                    if (span.color == color && span.getDrawable().getBounds().height() == size) found = true;
                }
            }
            current_stable &= found;
        }
        if (current_stable) return;
        SpannableString out = new SpannableString(current);
        for (int index = nextCrown(current, 0); index >= 0; index = nextCrown(current, crownEnd(current, index))) {
            // Any image span already over the glyph, including a CrownSpan with a stale colour or
            // size, is removed first so that spans do not stack.
            ImageSpan[] old = out.getSpans(index, crownEnd(current, index), ImageSpan.class);
            for (ImageSpan span : old) out.removeSpan(span);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            Drawable drawable = new Drawable() {
                @Override public void draw(Canvas canvas) {
                    Rect bounds = getBounds();
                    canvas.save();
                    canvas.translate(bounds.left, bounds.top);
                    // The path is laid out in a 24×24 unit box, and this scale maps it onto the
                    // bounds. At a size of 36px each unit becomes 1.5px.
                    canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
                    Path path = new Path();
                    path.moveTo(3, 7); path.lineTo(7, 11); path.lineTo(12, 4); path.lineTo(17, 11); path.lineTo(21, 7);
                    path.lineTo(19, 18); path.lineTo(5, 18); path.close();
                    canvas.drawPath(path, paint);
                    canvas.drawRoundRect(new RectF(5, 19, 19, 21), 1, 1, paint);
                    canvas.restore();
                }
                @Override public void setAlpha(int value) { paint.setAlpha(value); }
                @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            };
            drawable.setBounds(0, 0, size, size);
            out.setSpan(new CrownSpan(drawable, color), index, crownEnd(current, index), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(out);
    }

    /**
     * Scans one char at a time. A low surrogate read on its own yields its own value, which can
     * never equal a listed code point, so only the start of a crown matches. Returns -1 when none
     * is left.
     */
    private static int nextCrown(CharSequence text, int from) {
        for (int index = from; index < text.length(); index++) {
            int codePoint = Character.codePointAt(text, index);
            if (codePoint == 0x1F451 || codePoint == 0x2655 || codePoint == 0x265B) return index;
        }
        return -1;
    }

    /**
     * Gives the exclusive end of the crown, counting two chars for a supplementary code point plus
     * one more for a trailing 0xFE0F. For example, a surrogate pair at index 0 followed by 0xFE0F
     * gives an end of 3.
     */
    private static int crownEnd(CharSequence text, int index) {
        int end = index + Character.charCount(Character.codePointAt(text, index));
        return end < text.length() && text.charAt(end) == 0xFE0F ? end + 1 : end;
    }

    static void tree(View view) {
        Activity activity = activity(view.getContext());
        if (activity == null || !styled(activity)) return;
        tree(view, PrincePlayerTheme.palette(activity)[2]);
    }

    /**
     * The accent colour is resolved once in the public overload and passed down the recursion.
     * Because Button extends TextView, a button gets both button styling and crown replacement.
     */
    private static void tree(View view, int color) {
        if (view instanceof Button) button(view);
        if (view instanceof TextView) {
            crown((TextView) view, color);
            if (Boolean.TRUE.equals(view.getTag(2129658432))) {
                Activity activity = activity(view.getContext());
                if (activity != null) PrincePlayerWatermarkSize.apply(activity, (TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) tree(group.getChildAt(index), color);
        }
    }
}
