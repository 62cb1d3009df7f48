/*
 * Builds a remote-driven screen that loads the panel config on a background pool, then lets the
 * user search or paste a link and shows up to twelve video cards in rows of three. Each card opens
 * PlayerActivity in legacy navigation mode. Thumbnails load on a second pool. A shared generation
 * counter is bumped by each search, each render and onDestroy, so late callbacks from either pool
 * drop their results, and the closing flag does the same after destruction. Search, link and open
 * do nothing until the config reports enabled.
 */
package com.valvibex.youtubeplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Remote-friendly grid for finding a video by search or link and opening it
 *  in the player's legacy navigation mode. */
public final class LegacyNavigatorActivity extends Activity {
  /**
   * Config loads and searches run here, while thumbnail downloads run on the separate images pool,
   * so image fetches never queue ahead of a search.
   */
  private final ExecutorService worker = Executors.newFixedThreadPool(2);
  private final ExecutorService images = Executors.newFixedThreadPool(2);
  /**
   * Index into tr's argument order: 0 Arabic, 1 French, 2 English. onCreate clamps it to 0..2.
   */
  private int language = 1;
  private volatile boolean closing;
  /**
   * Volatile because pool threads read it to decide whether their result is still wanted.
   */
  private volatile int generation;
  /**
   * Written only on the UI thread from the config reply. It stays false while loading and after a
   * failed load, so every button except Back and List is inert.
   */
  private boolean enabled;
  private EditText query;
  private TextView status;
  private LinearLayout cards;
  private LinearLayout root;
  /**
   * Videos from the config, shown again by the List button. It stays empty if the config has none
   * or never loads.
   */
  private JSONArray saved = new JSONArray();

  /**
   * Picks the string at the language index, which must be within 0..2.
   */
  private String tr(String ar, String fr, String en) { return new String[]{ar, fr, en}[language]; }
  /**
   * Converts dp to pixels, rounded. For example, at density 2.0, dp(14) gives 28.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  /**
   * Builds a new drawable on every call instead of sharing one between views. The focused style
   * has a thicker 4dp accent stroke.
   */
  private GradientDrawable box(boolean focus) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(focus ? 0xFF9E1639 : 0xFF17263B);
    d.setCornerRadius(dp(14));
    d.setStroke(dp(focus ? 4 : 1), focus ? 0xFFFF254C : 0xFF40556D);
    return d;
  }

  private TextView text(String s, int sp) {
    TextView v = new TextView(this); v.setText(s); v.setTextColor(0xFFFFFFFF); v.setTextSize(sp); return v;
  }

  private TextView button(String label, Runnable action) {
    TextView b = text(label, 16);
    b.setFocusable(true); b.setGravity(Gravity.CENTER);
    b.setPadding(dp(12), dp(9), dp(12), dp(9));
    b.setBackground(box(false));
    // Swaps the background on focus changes, so D-pad focus is visible.
    b.setOnFocusChangeListener((v, has) -> v.setBackground(box(has)));
    b.setOnClickListener(v -> action.run());
    return b;
  }

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    // Clamps the extra so tr never indexes out of range. An extra of 5 becomes 2, and -1 becomes
    // 0.
    language = Math.max(0, Math.min(2, getIntent().getIntExtra("youtube_language", 1)));
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(12), dp(16), dp(12));
    root.setBackgroundColor(0xFF080E18);

    root.addView(text("YouTube Navigator", 25));
    root.addView(text(tr("توافق الأجهزة القديمة — اختر فيديو بالريموت",
      "Compatibilité anciens appareils — choisir avec la télécommande",
      "Older-device compatibility — select with the remote"), 14));

    LinearLayout top = new LinearLayout(this);
    query = new EditText(this); query.setId(View.generateViewId()); query.setTextColor(0xFFFFFFFF);
    query.setSingleLine(true); query.setHintTextColor(0xFFB9C9DC);
    query.setHint(tr("عنوان فيديو أو رابط YouTube", "Titre ou lien YouTube", "Video title or YouTube link"));
    top.addView(query, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    top.addView(button(tr("بحث", "Rechercher", "Search"), this::search));
    top.addView(button(tr("فتح الرابط", "Lien vidéo", "Video link"), this::link));
    top.addView(button(tr("القائمة", "Liste", "List"), () -> render(saved)));
    top.addView(button(tr("رجوع", "Retour", "Back"), this::finish));
    root.addView(top);

    status = text(tr("التحقق من إعدادات اللوحة…", "Vérification du panneau…", "Checking panel settings…"), 15);
    root.addView(status);
    ScrollView scroll = new ScrollView(this);
    cards = new LinearLayout(this); cards.setOrientation(LinearLayout.VERTICAL);
    // -1 is MATCH_PARENT. A height of 0 with weight 1 makes the scroll area take the space left
    // under the header rows.
    scroll.addView(cards); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);

    // Fetches the config off the UI thread and applies it on the UI thread, unless the activity is
    // already closing.
    worker.execute(() -> {
      try {
        JSONObject c = PlayerServices.json("/api/youtube-player?action=config&mode=navigator");
        runOnUiThread(() -> { if (closing) return;
          enabled = c.optBoolean("enabled", false);
          // optJSONArray yields null when the key is absent or not an array, so an empty list is
          // used instead.
          saved = c.optJSONArray("videos"); if (saved == null) saved = new JSONArray();
          if (!enabled) status.setText(tr("Navigator مخفي من اللوحة",
            "Navigator masqué par le panneau", "Navigator hidden by the owner"));
          else { render(saved); query.requestFocus(); }
        });
      } catch (Exception e) {
        // On failure, enabled stays false, so the screen only shows this message. Nothing here
        // retries.
        runOnUiThread(() -> { if (!closing) status.setText(tr(
          "تعذّر الاتصال باللوحة. جرّب مجددًا.", "Panneau indisponible. Réessayer.",
          "Panel unavailable. Try again.")); });
      }
    });
  }

  private void search() {
    if (!enabled) return;
    String q = query.getText().toString().trim(); if (q.isEmpty()) return;
    // Takes a token before the request. Any later search, render or onDestroy changes generation,
    // and then this reply is ignored.
    final int expected = ++generation;
    status.setText(tr("بحث…", "Recherche…", "Searching…"));
    worker.execute(() -> {
      try { JSONArray list = PlayerServices.search(this, q, true).optJSONArray("videos");
        runOnUiThread(() -> { if (!closing && expected == generation) render(list == null ? new JSONArray() : list); });
      } catch (Exception e) { runOnUiThread(() -> { if (!closing && expected == generation) status.setText(tr(
        "تعذّر البحث. تحقق من المفتاح والاتصال، أو افتح رابط فيديو.",
        "Recherche indisponible. Vérifier clé/connexion ou ouvrir un lien.",
        "Search unavailable. Check key/connection or open a video link.")); }); }
    });
  }

  private void link() {
    if (!enabled) return;
    // A null id means the text was not recognised as a video link.
    String id = PlayerActivity.parseId(query.getText().toString().trim());
    if (id == null) status.setText(tr("أدخل رابط فيديو YouTube كاملًا",
      "Entrer un lien YouTube complet", "Enter a complete YouTube video link"));
    else open(id);
  }

  private void open(String id) {
    // Re-checks enabled and the id pattern, because both card clicks and typed links arrive here.
    if (enabled && PlayerActivity.ID_RE.matcher(id).matches())
      startActivity(new Intent(this, PlayerActivity.class)
        .putExtra("youtube_language", language)
        .putExtra("legacy_navigation", true)
        .putExtra("legacy_video_id", id));
  }

  private void render(JSONArray items) {
    // The new token makes thumbnail tasks from any earlier render abort or discard their bitmaps.
    final int expected = ++generation;
    cards.removeAllViews();
    status.setText(items.length() == 0
      ? tr("ابحث أو أدخل رابط فيديو.", "Rechercher ou entrer un lien vidéo.", "Search or enter a video link.")
      : tr("اختر فيديو", "Choisir une vidéo", "Choose a video"));
    // Sized for at most 12 cards. Entries that are not objects or have invalid ids are skipped, so
    // count can end below this length.
    int count = 0; LinearLayout row = null; View[] out = new View[Math.min(12, items.length())];
    for (int i = 0; i < items.length() && count < 12; i++) {
      JSONObject o = items.optJSONObject(i); if (o == null) continue;
      String id = o.optString("id"); if (!PlayerActivity.ID_RE.matcher(id).matches()) continue;
      // Starts a new row at counts 0, 3, 6 and 9, giving at most four rows of three.
      if (count % 3 == 0) { row = new LinearLayout(this); cards.addView(row); }
      LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(8), dp(8), dp(8), dp(8)); card.setId(View.generateViewId());
      card.setFocusable(true); card.setBackground(box(false));
      // Asking for the card's own rectangle makes the enclosing ScrollView scroll the focused card
      // into view.
      card.setOnFocusChangeListener((v,h) -> { v.setBackground(box(h)); if (h) v.requestRectangleOnScreen(new Rect(0,0,v.getWidth(),v.getHeight())); });
      card.setOnClickListener(v -> open(id));
      ImageView pic = new ImageView(this); pic.setScaleType(ImageView.ScaleType.FIT_CENTER);
      pic.setContentDescription(o.optString("title", id));
      card.addView(pic, new LinearLayout.LayoutParams(-1, dp(118)));
      TextView t = text(o.optString("title", id), 16); t.setMaxLines(2); card.addView(t);
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, dp(185), 1); cp.setMargins(dp(4),dp(4),dp(4),dp(4));
      row.addView(card, cp); out[count] = card; count++;
      // The staleness check runs before the network call and again on the UI thread, since a new
      // render can happen during the download.
      images.execute(() -> { if (closing || expected != generation) return;
        HttpURLConnection con = null;
        try {
          con = (HttpURLConnection) new URL("https://i.ytimg.com/vi/" + id + "/mqdefault.jpg").openConnection();
          // Redirects are not followed, and any status other than 200 leaves the card without an
          // image.
          con.setConnectTimeout(8000); con.setReadTimeout(8000); con.setInstanceFollowRedirects(false);
          if (con.getResponseCode() != 200) return;
          try (InputStream in = con.getInputStream()) {
            // inSampleSize 2 decodes at half width and half height, which is a quarter of the
            // pixels.
            BitmapFactory.Options bo = new BitmapFactory.Options(); bo.inSampleSize = 2;
            Bitmap bm = BitmapFactory.decodeStream(in, null, bo);
            // decodeStream can return null. A stale bitmap is recycled instead of being shown.
            runOnUiThread(() -> { if (closing || expected != generation) { if (bm != null) bm.recycle(); return; } pic.setImageBitmap(bm); });
          }
        } catch (Exception ignored) { } finally { if (con != null) con.disconnect(); }
      });
    }
    // pad the last row so its cards keep the same width
    if (row != null) for (int p=count%3; p!=0 && p<3; p++) row.addView(new View(this), new LinearLayout.LayoutParams(0, dp(185), 1));
    // Wires D-pad focus across the grid. With 7 cards, card 4 goes left to 3, right to 5 and up to
    // 1, and has no down target because 7 is not below count. Cards in the first row go up to the
    // query field.
    for (int i=0;i<count;i++) {
      View v=out[i]; int col=i%3;
      if (col>0) v.setNextFocusLeftId(out[i-1].getId());
      // col<2 stops right-presses from wrapping into the next row.
      if (col<2 && i+1<count) v.setNextFocusRightId(out[i+1].getId());
      v.setNextFocusUpId(i>=3 ? out[i-3].getId() : query.getId());
      int down=i+3; if (down<count) v.setNextFocusDownId(out[down].getId());
    }
  }

  @Override protected void onDestroy() {
    // Bumping generation and setting closing makes queued UI callbacks bail out. shutdownNow drops
    // queued tasks and interrupts running ones.
    closing = true; generation++; worker.shutdownNow(); images.shutdownNow();
    super.onDestroy();
  }
}
