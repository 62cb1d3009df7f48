/*
 * Static builders for the dark, rounded TV-style views and dialogs used by the embedded screens.
 * Sizes are given in dp and converted through display density. Buttons rebuild their rounded
 * background on each focus change, so focus shows a lighter fill and a thicker red border.
 */
package com.selrivel.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NavUi {
  /**
   * Rounds density-scaled pixels. For example, 16 at density 2.0 gives 32 px.
   */
  static int dp(Context c, int value) {
    return Math.round(value * c.getResources().getDisplayMetrics().density);
  }

  static LinearLayout column(Context c) {
    LinearLayout root = new LinearLayout(c);
    root.setOrientation(LinearLayout.VERTICAL);
    return root;
  }

  /**
   * Reuses column, then switches to horizontal with vertical centering.
   */
  static LinearLayout row(Context c) {
    LinearLayout root = column(c);
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    return root;
  }

  static TextView text(Context c, String value, int sp) {
    TextView view = new TextView(c);
    view.setText(value);
    view.setTextColor(Color.WHITE);
    // setTextSize treats the value as scaled pixels.
    view.setTextSize(sp);
    view.setPadding(dp(c, 6), dp(c, 4), dp(c, 6), dp(c, 4));
    return view;
  }

  /**
   * Builds a new drawable on every call, so views never share one. Focused means a 3 dp red
   * stroke, otherwise a 1 dp blue one.
   */
  static GradientDrawable background(Context c, int color, boolean focused) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(c, 16));
    drawable.setStroke(dp(c, focused ? 3 : 1), focused ? 0xFFFF1744 : 0xFF35648A);
    return drawable;
  }

  static Button button(Context c, String value, Runnable action) {
    Button button = new Button(c);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextColor(Color.WHITE);
    button.setTextSize(13);
    button.setTypeface(null, Typeface.BOLD);
    button.setPadding(dp(c, 9), 0, dp(c, 9), 0);
    button.setFocusable(true);
    button.setBackground(background(c, 0xFF183951, false));
    // Rebuilds the background on every focus change so the fill and stroke follow focus.
    button.setOnFocusChangeListener((view, focused) -> view.setBackground(background(c, focused ? 0xFF274F6D : 0xFF183951, focused)));
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * The radius is in pixels, not dp. The outline uses the view's size when it is queried, and
   * content is clipped to it.
   */
  static void round(View view, int radius) {
    view.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View target, Outline outline) {
        outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radius);
      }
    });
    view.setClipToOutline(true);
  }

  static void dialog(AlertDialog dialog) {
    // The window can be null, so styling is skipped then.
    if (dialog.getWindow() != null) {
      dialog.getWindow().setBackgroundDrawable(background(dialog.getContext(), 0xFF132B40, false));
    }
  }

  static void input(EditText text) {
    text.setTextColor(Color.WHITE);
    text.setHintTextColor(0xFFB8CADB);
    text.setBackground(background(text.getContext(), 0xFF183951, false));
    text.setPadding(dp(text.getContext(), 12), dp(text.getContext(), 8), dp(text.getContext(), 12), dp(text.getContext(), 8));
  }
}
