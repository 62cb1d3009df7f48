/*
 * Restyles three existing player screens: a split category-and-content catalog, a live TV screen
 * and a GridView catalog. Each screen's views are fetched from a player object by field name
 * through PrincePlayerIntro, detached and placed again on a PrincePlayerStage laid out in a fixed
 * 1024 by 454 unit space. Each public entry point sets the dialog palette, then runs its Impl
 * method inside a catch that hands any Throwable to PrincePlayerTheme.failure. Global layout
 * listeners repeat the styling whenever the underlying screen adds or replaces children. View tags
 * and remembered snapshots keep each pass from restyling views it has already handled. The split
 * catalog keeps per-player state in a weakly held Object[] that render reads back to regroup
 * poster cards into rows and to drive a hero banner.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PrincePlayerShahidCatalog {
  /**
   * Stage geometry in stage units: W by H is the whole canvas, GX the left inset of content, and
   * COLS the upper bound on grid columns. CARD_W is the base card width, scaled by the
   * poster-scale percentage before it is used.
   */
  static final int W = 1024, H = 454, GX = 20, GAP = 12, COLS = 7, CARD_W = 180, CARD_H = 132;
  /**
   * Maps a player object to its tracked-grid array. Both the key and the value are weak, so this
   * map alone keeps neither alive. netflixImpl also stores the array strongly as a root tag, so
   * the entry lasts as long as that root view.
   */
  private static final WeakHashMap<Object, WeakReference<Object[]>> GRID =
      new WeakHashMap<Object, WeakReference<Object[]>>();
  private PrincePlayerShahidCatalog() {}
  /**
   * Paints the panel and adds a full-size stage tagged with name, then lays an ambient gradient
   * over the top 200 units. The LayoutParams type has to match the panel's class, because a
   * LinearLayout and a FrameLayout each expect their own params.
   */
  private static PrincePlayerUi.PrincePlayerStage frame(final PrincePlayerUi.PrincePlayerKit kit,
      ViewGroup panel, String name) {
    panel.setBackgroundColor(kit.bg);
    final PrincePlayerUi.PrincePlayerStage scene = new PrincePlayerUi.PrincePlayerStage(kit.a);
    scene.setTag(name);
    ViewGroup.LayoutParams root = panel instanceof LinearLayout
        ? new LinearLayout.LayoutParams(-1, -1) : new FrameLayout.LayoutParams(-1, -1);
    panel.addView(scene, root);
    View ambient = new View(kit.a);
    ambient.setBackground(PrincePlayerShahidVisuals.fade(kit.mix(kit.bg, kit.acc, 0.18f),
        kit.bg));
    // The four numbers read as left, top, right and bottom stage coordinates. The category strip
    // at GX, 418, 1004, 448, for example, is 30 units tall.
    scene.add(ambient, 0, 0, W, 200);
    return scene;
  }
  /**
   * Lays out the shared top bar at fixed stage positions: brand logo, back pill with the given
   * label, search pill and an unlabelled "more" pill. Each pill runs its Runnable when activated.
   * The back pill ends at 246, so later pills added by netflixImpl start at 258.
   */
  private static void head(final PrincePlayerUi.PrincePlayerKit kit, PrincePlayerUi.PrincePlayerStage scene,
      String back, int icon, final Runnable ok, final Runnable find, final Runnable more) {
    View badge = new PrincePlayerShahidLogo(kit.a, true);
    badge.setTag("shahid-brand");
    scene.add(badge, GX, 10, 134, 36);
    scene.add(PrincePlayerShahidVisuals.pill(kit, back, icon, false, ok, "shahid-back"),
        146, 8, 246, 38);
    scene.add(PrincePlayerShahidVisuals.pill(kit, PrincePlayerLanguage.t(kit.a, "Rechercher"),
        8, false, find, "shahid-search"), 640, 8, 850, 38);
    scene.add(PrincePlayerShahidVisuals.pill(kit, "", 10, false, more, "shahid-more"),
        860, 8, 896, 38);
  }
  /**
   * Same as the four-argument menu, with every icon derived from its translated label.
   */
  static void menu(Activity owner, List<View> actions, List<String> labels) {
    menu(owner, actions, labels, null);
  }
  /**
   * actions and labels are parallel lists matched by index. Labels are translated first, and each
   * icon kind comes from kinds at the same index when one exists, otherwise from
   * PrincePlayerShahidIcons.forLabel on the translated text. With no actions, a toast is shown and
   * no dialog opens.
   */
  static void menu(final Activity owner, List<View> actions, List<String> labels, List<String> kinds) {
    final List<View> views = new ArrayList<View>(actions);
    final List<String> text = new ArrayList<String>();
    for (String item : labels) text.add(PrincePlayerLanguage.t(owner, item));
    final List<String> icons = new ArrayList<String>();
    for (int index = 0; index < text.size(); index++) {
      icons.add(kinds != null && index < kinds.size() ? kinds.get(index)
          : PrincePlayerShahidIcons.forLabel(text.get(index)));
    }
    if (views.isEmpty()) {
      Toast.makeText(owner, PrincePlayerLanguage.t(owner, "Aucune autre action"), Toast.LENGTH_SHORT).show();
      return;
    }
    // Rows reuse the platform's simple list item. The override only adds a leading glyph tinted
    // with the row's current text colour, plus 12dp of padding converted to pixels through the
    // display density.
    ArrayAdapter<String> items = new ArrayAdapter<String>(owner, android.R.layout.simple_list_item_1, text) {
      @Override public View getView(int position, View reuse, ViewGroup over) {
        View row = super.getView(position, reuse, over);
        TextView line = (TextView) row.findViewById(android.R.id.text1);
        line.setCompoundDrawablesRelativeWithIntrinsicBounds(PrincePlayerShahidIcons.glyph(owner,
            icons.get(position), line.getCurrentTextColor()), null, null, null);
        line.setCompoundDrawablePadding(Math.round(owner.getResources().getDisplayMetrics().density * 12f));
        return row;
      }
    };
    PrincePlayerDialogs.show(owner, new AlertDialog.Builder(owner)
        .setAdapter(items, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int position) {
            // The dialog is closed before the action runs, so anything the clicked view opens
            // appears over a screen with no dialog left. Null entries in the action list are
            // skipped.
            dialog.dismiss();
            if (views.get(position) != null) views.get(position).performClick();
          }
        })
        .setNegativeButton(PrincePlayerLanguage.t(owner, "Fermer"), null));
  }
  /**
   * Depth-first collection of every Button with non-empty text under item, in child order, so
   * views and text stay index-aligned for menu. Any other non-group view is ignored.
   */
  private static void buttons(View item, List<View> views, List<String> text) {
    if (item instanceof Button) {
      String label = ((Button) item).getText().toString();
      if (!label.isEmpty()) {
        views.add(item);
        text.add(label);
      }
    } else if (item instanceof ViewGroup) {
      ViewGroup layout = (ViewGroup) item;
      for (int index = 0; index < layout.getChildCount(); index++) {
        buttons(layout.getChildAt(index), views, text);
      }
    }
  }

  /**
   * Depth-first collection of every Button under view, in child order, skipping the three excluded
   * subtrees entirely. Unlike buttons, empty labels are kept, because callers address the results
   * by position.
   */
  private static void headerButtons(View view, View categoryList, View channelList, View eventDetail,
      List<Button> found) {
    if (view == categoryList || view == channelList || view == eventDetail) return;
    if (view instanceof Button) { found.add((Button) view); return; }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        headerButtons(group.getChildAt(index), categoryList, channelList, eventDetail, found);
      }
    }
  }

  /**
   * Runs on every layout pass but styles each row only once, using the prince_row_styled tag. Rows
   * become wrap-content chips with only a 4px end margin and 14px side padding, to suit the
   * horizontal strip the list is moved into.
   */
  private static void styleRows(PrincePlayerUi.PrincePlayerKit kit, ViewGroup categoryList) {
    for (int index = 0; index < categoryList.getChildCount(); index++) {
      View row = categoryList.getChildAt(index);
      if (Boolean.TRUE.equals(row.getTag(R.id.prince_row_styled))) continue;
      row.setTag(R.id.prince_row_styled, Boolean.TRUE);
      PrincePlayerShahidVisuals.category(kit, row);
      ViewGroup.LayoutParams parameters = row.getLayoutParams();
      if (parameters != null) {
        parameters.width = -2;
        if (parameters instanceof ViewGroup.MarginLayoutParams) {
          ((ViewGroup.MarginLayoutParams) parameters).setMargins(0, 0, 0, 0);
          ((ViewGroup.MarginLayoutParams) parameters).setMarginEnd(kit.px(4));
        }
        row.setLayoutParams(parameters);
      }
      row.setPadding(kit.px(14), 0, kit.px(14), 0);
      if (row instanceof TextView) ((TextView) row).setGravity(Gravity.CENTER);
    }
  }
  /**
   * Contract failures thrown by netflixImpl, such as a missing view or too few header buttons, end
   * up in the failure handler like any other Throwable.
   */
  static void netflix(Activity activity, Object player, int[] allowed, String background, float textScale) {
    PrincePlayerDialogs.setPalette(allowed, background);
    try { netflixImpl(activity, player, allowed, background, textScale); }
    catch (Throwable failure) { PrincePlayerTheme.failure(activity, failure); }
  }
  private static void netflixImpl(final Activity activity, final Object player, int[] allowed,
      String background, float textScale) {
    // All five views are required. eventDetail, backdrop and shade are optional and are
    // null-checked where they are used.
    FrameLayout root = (FrameLayout) PrincePlayerIntro.get(player, "root");
    ScrollView categoryView = (ScrollView) PrincePlayerIntro.get(player, "leftScroll");
    ScrollView contentView = (ScrollView) PrincePlayerIntro.get(player, "rightScroll");
    LinearLayout categories = (LinearLayout) PrincePlayerIntro.get(player, "categoryList");
    LinearLayout grid = (LinearLayout) PrincePlayerIntro.get(player, "content");
    if (root == null || categoryView == null || contentView == null
        || categories == null || grid == null) throw new IllegalStateException("shahid netflix contract");
    View eventDetail = (View) PrincePlayerIntro.get(player, "playerChoice");
    // Climbs from the category scroll view to the ancestor that is a direct child of root. That
    // ancestor is the old left column, which also holds the header buttons.
    View leftSurface = categoryView;
    while (leftSurface.getParent() != root && leftSurface.getParent() instanceof View) {
      leftSurface = (View) leftSurface.getParent();
    }
    if (leftSurface.getParent() != root) throw new IllegalStateException("netflix left list is not under root");
    List<Button> header = new ArrayList<Button>();
    // The two scroll views and the event detail view are excluded so that only the header's own
    // buttons are collected, in layout order.
    headerButtons(leftSurface, categoryView, contentView, eventDetail, header);
    // Indices 0 through 5 are read below, so fewer than six buttons cannot be mapped.
    if (header.size() < 6) throw new IllegalStateException("netflix header buttons: " + header.size());
    PrincePlayerUi.PrincePlayerKit kit = new PrincePlayerUi.PrincePlayerKit(activity, allowed,
        background, textScale);
    // Both scroll views are detached before their old column is hidden, so they can be re-parented
    // onto the new stage and stay visible.
    PrincePlayerIntro.detach(categoryView);
    PrincePlayerIntro.detach(contentView);
    leftSurface.setVisibility(View.GONE);
    View navigationBack = (View) PrincePlayerIntro.get(player, "backdrop");
    if (navigationBack != null) navigationBack.setVisibility(View.GONE);
    View accessShade = (View) PrincePlayerIntro.get(player, "shade");
    if (accessShade != null) accessShade.setVisibility(View.GONE);
    final PrincePlayerUi.PrincePlayerStage scene = frame(kit, root, "shahid-catalog");
    scene.setLayoutDirection(PrincePlayerLanguage.rtl(activity) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    final Hero hero = buildHero(kit, scene);
    // Header roles are taken by position: index 5 feeds the back pill and index 0 the search pill.
    // Indices 1 to 4 go into the overflow menu.
    final Button home = header.get(5), search = header.get(0), activate = header.get(4);
    final List<View> menuActions = new ArrayList<View>();
    final List<String> menuLabels = new ArrayList<String>();
    final List<String> menuKinds = new ArrayList<String>();
    // Indexed by header position. Only entries 1 to 4 are read by the loop below.
    String[] kinds = {"search", "list", "heart", "globe", "refresh", "back"};
    for (int index = 1; index <= 4; index++) {
      menuActions.add(header.get(index));
      menuLabels.add(header.get(index).getText().toString());
      menuKinds.add(kinds[index]);
    }
    if (eventDetail != null) {
      menuActions.add(eventDetail);
      // A non-text event view gets the fallback label, which menu then translates.
      menuLabels.add(eventDetail instanceof TextView ? ((TextView) eventDetail).getText().toString() : "Lecteur");
      menuKinds.add("play");
    }
    // The back pill shows the home button's own text, and activating it clicks that button, so its
    // original handler keeps working.
    head(kit, scene, home.getText().toString(), 9, new Runnable() {
      @Override public void run() { home.performClick(); }
    }, new Runnable() {
      @Override public void run() { search.performClick(); }
    }, new Runnable() {
      @Override public void run() { menu(activity, menuActions, menuLabels, menuKinds); }
    });
    String[] routes = {"live", "movie", "series"};
    String[] labels = {"En direct", "Films", "Séries"};
    String[] icons = {"live", "film", "series"};
    // Pill n spans 258 + (n-1)*126 to 378 + (n-1)*126. That gives 258-378, 384-504 and 510-630,
    // all ending before the search pill at 640. Starting the index at 1 makes the tags
    // shahid-nav-1 to shahid-nav-3.
    for (int index = 1; index < 4; index++) {
      final String route = routes[index - 1];
      scene.add(PrincePlayerShahidVisuals.pill(kit, PrincePlayerLanguage.t(activity, labels[index - 1]),
          icons[index - 1], false, new Runnable() {
            @Override public void run() { PrincePlayerUi.navTo(activity, route); }
          }, "shahid-nav-" + index), 258 + (index - 1) * 126, 8,
          378 + (index - 1) * 126, 38);
    }
    // The vertical category list becomes a single horizontal row. Its scroll view is then nested
    // inside a HorizontalScrollView, so the chips scroll sideways along the bottom strip.
    categories.setOrientation(LinearLayout.HORIZONTAL);
    categories.setGravity(Gravity.CENTER_VERTICAL);
    categories.setLayoutParams(new FrameLayout.LayoutParams(-2, -1));
    categoryView.setFillViewport(true);
    categoryView.setBackground(null);
    categoryView.setPadding(kit.px(4), 0, kit.px(4), 0);
    categoryView.setVerticalScrollBarEnabled(false);
    HorizontalScrollView categoryStrip = new HorizontalScrollView(activity);
    categoryStrip.setHorizontalScrollBarEnabled(false);
    categoryStrip.setTag("shahid-categories");
    // Keeps the panel's RGB and forces alpha to 0xb0. A panel of 0xff202020, for example, becomes
    // 0xb0202020.
    categoryStrip.setBackground(kit.shape((kit.panel & 0x00ffffff) | 0xb0000000,
        0x33ffffff, 1f, 100f));
    categoryStrip.addView(categoryView, new FrameLayout.LayoutParams(-2, -1));
    scene.add(categoryStrip, GX, 418, 1004, 448);
    contentView.setPadding(0, 0, 0, 0);
    contentView.setVerticalScrollBarEnabled(false);
    grid.setPadding(kit.px(6), kit.px(8), 0, kit.px(10));
    grid.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
    contentView.setTag("shahid-catalog-scroll");
    contentView.setFillViewport(true);
    contentView.setBackgroundColor(Color.TRANSPARENT);
    grid.setBackgroundColor(Color.TRANSPARENT);
    contentView.setClipChildren(true);
    contentView.setClipToPadding(true);
    grid.setTag("shahid-catalog-content");
    // Slots: 0 kit, 1 counter, 2 hero, 3 last JSONArray of items, 4 grid width at the last render,
    // 5 poster scale, 6 row stamp, 7 scroll-port height. render and the layout listener both read
    // and write this array.
    final Object[] trackedGrid = new Object[8];
    scene.add(contentView, GX, 58, W, 416);
    scene.setClipChildren(true);
    final TextView counter = kit.tv("", 12, true, kit.muted());
    counter.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    counter.setTag("shahid-count");
    scene.add(counter, W - 424, 40, W - 14, 58);
    trackedGrid[0] = kit; trackedGrid[1] = counter; trackedGrid[2] = hero;
    // Slots 4, 5 and 7 must hold Integers before the first layout, because the listener unboxes
    // them. Zero widths and an empty stamp also make the first measured pass differ and trigger a
    // render.
    trackedGrid[4] = 0; trackedGrid[5] = 0; trackedGrid[6] = ""; trackedGrid[7] = 0;
    root.setTag(R.id.shahid_grid_state, trackedGrid);
    GRID.put(player, new WeakReference<Object[]>(trackedGrid));
    PrincePlayerIntroRails.attach(kit, root, grid, counter);
    final ViewGroup contextualRail = categories;
    // A one-element array so the anonymous listener can replace the remembered signature.
    final String[] railSignature = new String[1];
    // Runs on every layout pass of the root. It refreshes the kids backdrop, re-renders the grid
    // when anything affecting its layout changed, and restyles category chips when the list
    // changed.
    root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        // In a kids profile with no focused card, the player's own backdrop is hidden and its
        // drawable is shown in the hero image instead.
        if (hero.kids && hero.card == null) {
          Object backdrop = PrincePlayerIntro.get(player, "backdrop");
          if (backdrop instanceof ImageView) {
            ImageView source = (ImageView) backdrop;
            source.setVisibility(View.GONE);
            if (source.getDrawable() != null && hero.img.getDrawable() != source.getDrawable()) {
              hero.img.setImageDrawable(source.getDrawable());
            }
          }
          hero.img.setVisibility(View.VISIBLE);
        }
        int measuredWidth = grid.getMeasuredWidth();
        int posterScale = posterScale(kit);
        // The measured-width guard skips passes before layout. A change in width, poster scale,
        // viewport height or row stamp means the grid must be regrouped. Passing null makes render
        // reuse the cached items in slot 3.
        if (measuredWidth > 0 && (measuredWidth != (Integer) trackedGrid[4]
            || posterScale != (Integer) trackedGrid[5]
            || contentView.getHeight() != (Integer) trackedGrid[7]
            || !gridStamp(grid).equals(trackedGrid[6]))) render(player, null);
        View last = contextualRail.getChildCount() > 0 ? contextualRail.getChildAt(contextualRail.getChildCount() - 1) : null;
        // For example "12|<hash of last chip>|5": the chip count, the identity of the last chip
        // and the current category id. A change in any of them runs styleRows again.
        String signature = String.valueOf(contextualRail.getChildCount()) + '|' + System.identityHashCode(last)
            + '|' + PrincePlayerIntro.get(player, "categoryId");
        if (!signature.equals(railSignature[0])) {
          railSignature[0] = signature;
          styleRows(kit, contextualRail);
        }
      }
    });
    // Styles the chips already present, without waiting for the first layout pass.
    styleRows(kit, categories);
  }
  /**
   * Builds a fingerprint of the poster rows as "identity:childCount;" per row. Rows without a
   * poster card first are left out. render stores the stamp of its own rows, so only a later
   * change by the screen makes the listener render again.
   */
  private static String gridStamp(LinearLayout grid) {
    StringBuilder value = new StringBuilder();
    for (int index = 0; index < grid.getChildCount(); index++) {
      View child = grid.getChildAt(index);
      if (!(child instanceof LinearLayout)) continue;
      LinearLayout row = (LinearLayout) child;
      if (row.getChildCount() != 0 && row.getChildAt(0).getTag() != null
          && posterKey(row.getChildAt(0)) != null) {
        value.append(System.identityHashCode(child)).append(':').append(row.getChildCount()).append(';');
      }
    }
    return value.toString();
  }
  /**
   * Returns the tag only for a FrameLayout with at least three children and a tag such as
   * "grid:12", "pop:3", "new:0" or "rated:7". A tag like "grid:" or "live:4" yields null.
   */
  private static String posterKey(View view) {
    Object tag = view.getTag();
    return view instanceof FrameLayout && ((FrameLayout) view).getChildCount() >= 3
        && tag instanceof String && ((String) tag).matches("(?:grid|pop|new|rated):\\d+") ? (String) tag : null;
  }

  /**
   * Regroups the grid's poster cards into rows sized for the current width and viewport, updates
   * the counter, binds the hero and records the layout it used. It returns quietly if netflixImpl
   * has not set up state for this player or that state was collected.
   */
  static void render(Object player, JSONArray prefetched) {
    WeakReference<Object[]> saved = GRID.get(player);
    Object[] trackedGrid = saved == null ? null : saved.get();
    if (trackedGrid == null) return;
    PrincePlayerUi.PrincePlayerKit kit = (PrincePlayerUi.PrincePlayerKit) trackedGrid[0];
    // A non-null prefetched array replaces the cached one. A null argument falls back to the array
    // cached by an earlier call.
    JSONArray source = prefetched;
    if (source != null) trackedGrid[3] = source;
    else if (trackedGrid[3] instanceof JSONArray) source = (JSONArray) trackedGrid[3];
    TextView counter = (TextView) trackedGrid[1];
    LinearLayout grid = (LinearLayout) PrincePlayerIntro.get(player, "content");
    if (grid == null) return;
    List<View> cards = new ArrayList<View>();
    List<LinearLayout> rows = new ArrayList<LinearLayout>();
    String total = ""; boolean favorites = false; String category = "";
    // Collects every card from rows whose first child is a poster card. A plain title ending in
    // "/digits" supplies the total and is hidden: "Films 24/120" gives "120".
    for (int index = 0; index < grid.getChildCount(); index++) {
      View child = grid.getChildAt(index);
      if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() > 0
          && ((LinearLayout) child).getChildAt(0).getTag() != null
          && posterKey(((LinearLayout) child).getChildAt(0)) != null) {
        rows.add((LinearLayout) child);
        LinearLayout row = (LinearLayout) child;
        for (int item = 0; item < row.getChildCount(); item++) cards.add(row.getChildAt(item));
      } else if (child instanceof TextView) {
        String title = ((TextView) child).getText().toString(); int slash = title.lastIndexOf('/');
        if (slash >= 0 && title.substring(slash + 1).trim().matches("\\d+")) {
          total = title.substring(slash + 1).trim(); child.setVisibility(View.GONE);
        }
      }
    }
    favorites = Boolean.TRUE.equals(PrincePlayerIntro.get(player, "favourites"));
    category = String.valueOf(PrincePlayerIntro.get(player, "categoryId"));
    // The counter reads, for example, "Favori (120)" in favourites, "Tout (120)" for the "all"
    // category, or the category name otherwise. Without a total it is cleared.
    if (!total.isEmpty()) {
      String title = favorites ? PrincePlayerLanguage.t(kit.a, "Favori")
          : "all".equals(category) ? PrincePlayerLanguage.t(kit.a, "Tout")
          : String.valueOf(PrincePlayerIntro.get(player, "categoryName"));
      counter.setText(title + " (" + total + ")");
    } else counter.setText("");
    Hero hero = trackedGrid.length > 2 ? (Hero) trackedGrid[2] : null;
    // With no cards the hero is hidden, but the current measurements are still recorded, so the
    // layout listener does not call render again until something changes.
    if (cards.isEmpty()) {
      if (hero != null) hero.hide();
      trackedGrid[4] = grid.getMeasuredWidth(); trackedGrid[5] = posterScale(kit);
      trackedGrid[6] = gridStamp(grid);
      trackedGrid[7] = grid.getParent() instanceof View ? ((View) grid.getParent()).getHeight() : 0;
      return;
    }
    // Remembers focus, and the position of the first poster row so the rebuilt rows go back at the
    // same place among the grid's other children.
    View focused = grid.findFocus(); int gridIndex = grid.indexOfChild(rows.get(0));
    // Emptying each old row detaches its cards. A view that still has a parent cannot be added to
    // a new row.
    for (View old : rows) { ((LinearLayout) old).removeAllViews(); grid.removeView(old); }
    int available = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
    // Before measurement the usable width falls back to 992dp in pixels.
    if (available <= 0) available = kit.px(992);
    int gap = kit.px(6), columns = COLS;
    int cardW = Math.max(1, kit.px(CARD_W) * posterScale(kit) / 100);
    // Fits whole cards while leaving room for half a card. With 960px available, a 180px card and
    // a 6px gap: (960-90)/186 = 4.67, so 4 columns, clamped to between 1 and COLS.
    columns = Math.max(1, Math.min(COLS, (int) ((available - cardW * 0.5f) / (cardW + gap))));
    int contentHeight = grid.getParent() instanceof View ? ((View) grid.getParent()).getHeight() : 0;
    // Adds columns while one and a half rows of 16:9 cards plus 18dp do not fit the viewport
    // height. With 4 columns over 960px, a card is 235 by 132, and 132*1.5 + 18 = 216. A viewport
    // of 358 stops the loop there.
    while (columns < COLS && contentHeight > 0) {
      int widthForHeight = (available - (columns - 1) * gap) / columns;
      int heightForWidth = widthForHeight * 9 / 16;
      if (heightForWidth * 1.5f + kit.px(18) <= contentHeight) break;
      columns++;
    }
    // Divides by columns + 0.5, so the last column leaves half a card of space. For 4 columns over
    // 960px: (960-24-4)/4.5 = 207 wide, giving round(207*9/16) = 116 high.
    int width = Math.max(1, (int) ((available - columns * gap - 4) / (columns + 0.5f)));
    int height = Math.round(width * 9f / 16f);
    trackedGrid[4] = grid.getMeasuredWidth(); trackedGrid[5] = posterScale(kit);
    LinearLayout row = null; int inserted = 0;
    for (int index = 0; index < cards.size(); index++) {
      View card = cards.get(index);
      // A new row starts at every multiple of columns. inserted advances the insertion index so
      // rows keep their order at the original position.
      if (index % columns == 0) {
        row = new LinearLayout(kit.a); row.setTag(PrincePlayerIntroRails.OWN, "row"); row.setClipChildren(false);
        row.setClipToPadding(false);
        grid.addView(row, gridIndex + inserted++, new LinearLayout.LayoutParams(-1, -2));
      }
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
      // The last card in a row gets no end margin, so each row ends flush.
      params.setMarginEnd(index % columns == columns - 1 ? 0 : gap);
      params.bottomMargin = kit.px(8); row.addView(card, params);
      PrincePlayerShahidVisuals.reserveFocusSpace(card, width, height, gap / 2);
      Object callback = card.getTag();
      JSONObject cached = null;
      // A "grid:N" tag indexes the item array, so "grid:12" attaches item 12. A non-numeric suffix
      // or a missing item leaves cached null.
      if (source != null && callback instanceof String && ((String) callback).startsWith("grid:")) {
        try { cached = source.optJSONObject(Integer.parseInt(((String) callback).substring(5))); }
        catch (NumberFormatException ignored) {}
      }
      if (cached != null) card.setTag(R.id.prince_shahid_item, cached);
      else if (!(card.getTag(R.id.prince_shahid_item) instanceof JSONObject)) {
        JSONObject named = new JSONObject();
        try { named.put("name", PrincePlayerIntro.label(card)); }
        catch (JSONException failure) { throw new IllegalStateException(failure); }
        card.setTag(R.id.prince_shahid_item, named);
      }
      card.setTag(PrincePlayerCardFocus.KIND, PrincePlayerIntro.get(player, "kind"));
      if (card instanceof FrameLayout && ((FrameLayout) card).getChildCount() >= 3)
        styleCard(kit, (FrameLayout) card);
    }
    if (hero != null) bindHero(kit, player, hero, cards);
    // Removing and re-adding cards can drop focus, so the view focused before the rebuild asks for
    // it again.
    if (focused != null) focused.requestFocus();
    View scrollPort = grid.getParent() instanceof View ? (View) grid.getParent() : null;
    ViewGroup.LayoutParams gridParams = scrollPort == null ? null : scrollPort.getLayoutParams();
    // While the hero shows a card, the grid scroll port starts at 216, below the banner's title,
    // plot and button. Otherwise it starts at 58. Params are replaced only when the top changes,
    // to avoid a layout on every pass.
    if (scrollPort != null && gridParams instanceof PrincePlayerUi.PrincePlayerStage.StageSlot) {
      PrincePlayerUi.PrincePlayerStage.StageSlot slot =
          (PrincePlayerUi.PrincePlayerStage.StageSlot) gridParams;
      int top = hero != null && hero.card != null ? 216 : 58;
      if (slot.top != top) scrollPort.setLayoutParams(
          new PrincePlayerUi.PrincePlayerStage.StageSlot(GX, top, W, 416));
    }
    // Stores the stamp of the rows just built, plus the viewport height, so the next layout pass
    // matches and does not render again.
    trackedGrid[6] = gridStamp(grid);
    trackedGrid[7] = scrollPort == null ? 0 : scrollPort.getHeight();
  }
  /**
   * A percentage: 100 keeps CARD_W unchanged.
   */
  private static int posterScale(PrincePlayerUi.PrincePlayerKit kit) {
    return PrincePlayerCardSizes.value(kit.a, "shahidPosterScale");
  }
  /**
   * The banner above the catalog grid. card is the card currently shown, or null when hidden.
   * pending is the delayed artwork load, and rotation is the kids-mode timer. api and kids record
   * the state at build time, and current compares them with the live values.
   */
  static final class Hero {
    final List<View> rotationCards = new ArrayList<View>();
    View card, shade, action;
    ImageView img;
    TextView title, plot;
    TextView count;
    final List<View> group = new ArrayList<View>();
    Runnable pending;
    Runnable rotation;
    Object api;
    boolean kids;
    /**
     * Clearing card lets the next showHero proceed for any card. Both posted runnables are
     * cancelled. In kids mode the image stays visible because it shows the backdrop.
     */
    void hide() {
      card = null;
      if (pending != null) img.removeCallbacks(pending);
      if (rotation != null) img.removeCallbacks(rotation);
      for (View view : group) view.setVisibility(View.GONE);
      if (kids) img.setVisibility(View.VISIBLE);
    }
    /**
     * True only while the activity's api object is the same instance and the kids profile flag is
     * unchanged. Delayed work uses this check to drop results meant for another profile.
     */
    boolean current(Activity activity) {
      return api == PrincePlayerIntro.get(activity, "api") && kids == Boolean.TRUE.equals(
          PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles", "kids", activity));
    }
  }
  /**
   * Layers a cropped image, a fade shade and a horizontal scrim over the whole stage, mirrored in
   * right-to-left layouts, then adds the title, a two-line plot and a details pill. Every part
   * goes into group so hide and showHero can toggle them together, and the banner starts hidden.
   */
  private static Hero buildHero(final PrincePlayerUi.PrincePlayerKit kit,
      PrincePlayerUi.PrincePlayerStage scene) {
    final Hero hero = new Hero();
    hero.api = PrincePlayerIntro.get(kit.a, "api");
    hero.kids = Boolean.TRUE.equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles",
        "kids", kit.a));
    hero.img = new ImageView(kit.a);
    hero.img.setScaleType(ImageView.ScaleType.CENTER_CROP); hero.img.setCropToPadding(true);
    hero.img.setBackgroundColor(kit.panel);
    hero.img.setTag("shahid-hero-art");
    PrincePlayerArtworkFallback.mark(hero.img);
    scene.add(hero.img, 0, 0, W, H); PrincePlayerShahidVisuals.round(hero.img, 0f);
    hero.shade = new View(kit.a);
    hero.shade.setBackground(PrincePlayerShahidVisuals.fade(0x33000000, kit.bg));
    scene.add(hero.shade, 0, 0, W, H);
    View scrim = new View(kit.a); scrim.setBackground(new GradientDrawable(
        PrincePlayerLanguage.rtl(kit.a) ? GradientDrawable.Orientation.RIGHT_LEFT
        : GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] {kit.bg, 0xc00d1020, 0x000d1020}));
    scene.add(scrim, 0, 0, W, H);
    hero.title = kit.dataText("", 20, true, Color.WHITE); hero.title.setTag("shahid-hero-title"); hero.title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    scene.add(hero.title, 28, 82, 640, 120);
    hero.plot = kit.dataText("", 11, false, 0xffe3e6f2); hero.plot.setSingleLine(false);
    hero.plot.setMaxLines(2); hero.plot.setTag("shahid-hero-plot"); hero.plot.setEllipsize(TextUtils.TruncateAt.END);
    scene.add(hero.plot, 28, 122, 640, 166);
    hero.action = PrincePlayerShahidVisuals.pill(kit, PrincePlayerLanguage.t(kit.a, "Détails"),
        "play", true, new Runnable() {
          @Override public void run() {
            View target = hero.card;
            // The card may have been detached or the profile changed since it was shown.
            if (target != null && target.isAttachedToWindow() && hero.current(kit.a)) target.performClick();
          }
        }, "shahid-hero-open");
    scene.add(hero.action, 28, 172, 188, 202);
    hero.group.add(hero.img); hero.group.add(hero.shade); hero.group.add(scrim);
    hero.group.add(hero.title); hero.group.add(hero.plot); hero.group.add(hero.action); hero.hide();
    return hero;
  }
  /**
   * The hero candidate is the first card with an item, replaced by any focused card with an item.
   * Each card's focus listener is wrapped once, marked by the prince_hero_bound tag, so the
   * listener it already had still runs before the hero updates.
   */
  private static void bindHero(final PrincePlayerUi.PrincePlayerKit kit, final Object player,
      final Hero hero, List<View> cards) {
    View first = null;
    for (final View view : cards) {
      if (!(view.getTag(R.id.prince_shahid_item) instanceof JSONObject)) continue;
      if (first == null || view.isFocused()) first = view;
      if (view.getTag(R.id.prince_hero_bound) == null) {
        view.setTag(R.id.prince_hero_bound, Boolean.TRUE);
        final View.OnFocusChangeListener original = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override public void onFocusChange(View focused, boolean focus) {
            if (original != null) original.onFocusChange(focused, focus);
            if (focus) showHero(kit, player, hero, focused);
          }
        });
      }
    }
    if (first == null) hero.hide(); else {
      showHero(kit, player, hero, first);
      // Rotation walks the card list as it was at the last render.
      hero.rotationCards.clear();
      hero.rotationCards.addAll(cards);
      if (hero.kids) {
        if (hero.rotation == null) {
          // Created once per hero. Every 9000ms it advances to the next card, unless focus is
          // inside a card or on the details pill. It always reposts itself and stops once the
          // image is detached or the profile no longer matches.
          hero.rotation = new Runnable() {
            @Override public void run() {
              if (!hero.img.isAttachedToWindow() || !hero.current(kit.a)) return;
              View focused = kit.a.getCurrentFocus();
              boolean focusedItem = false;
              // Walks from the focused view up through its ancestors, so focus on any view inside
              // a card counts.
              while (focused != null) {
                if (focused == hero.action || focused.getTag(R.id.prince_shahid_item) instanceof JSONObject) focusedItem = true;
                focused = focused.getParent() instanceof View ? (View) focused.getParent() : null;
              }
              if (!focusedItem && hero.img.isShown() && hero.rotationCards.size() > 1) {
                // If the shown card is not in the list, indexOf gives -1 and (−1+1) % n picks the
                // first card. With 5 cards and card 4 shown, it wraps to 0.
                int index = (hero.rotationCards.indexOf(hero.card) + 1) % hero.rotationCards.size();
                View next = hero.rotationCards.get(index);
                if (next.getTag(R.id.prince_shahid_item) instanceof JSONObject)
                  showHero(kit, player, hero, next);
              }
              hero.img.postDelayed(this, 9000);
            }
          };
          // Restarts the timer on attach and cancels it on detach, so no callback stays queued for
          // a view that is off screen.
          hero.img.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
              hero.img.removeCallbacks(hero.rotation);
              hero.img.postDelayed(hero.rotation, 9000);
            }
            @Override public void onViewDetachedFromWindow(View view) {
              hero.img.removeCallbacks(hero.rotation);
            }
          });
        }
        hero.img.removeCallbacks(hero.rotation);
        // Post only while attached; the attach listener starts the rotation otherwise.
        if (hero.img.isAttachedToWindow()) hero.img.postDelayed(hero.rotation, 9000);
      }
    }
  }
  /**
   * Fills the banner from the card's attached item. Nothing happens for a card without an item or
   * for the card already shown, which avoids reloading artwork on repeated focus.
   */
  private static void showHero(final PrincePlayerUi.PrincePlayerKit kit,
      final Object player, final Hero hero, final View card) {
    final JSONObject item = (JSONObject) card.getTag(R.id.prince_shahid_item);
    if (item == null || hero.card == card) return;
    hero.card = card; PrincePlayerArtwork.cancel(hero.img);
    for (View view : hero.group) view.setVisibility(View.VISIBLE);
    hero.title.setText(item.optString("name"));
    // Tries plot, then description, then overview. optString returns the text "null" for a JSON
    // null, so that value is blanked.
    String summary = item.optString("plot", item.optString("description", item.optString("overview", "")));
    hero.plot.setText("null".equals(summary) ? "" : summary);
    final Object contentType = PrincePlayerIntro.get(player, "kind");
    final String kind = contentType instanceof String ? (String) contentType : "";
    View art = card instanceof FrameLayout ? ((FrameLayout) card).getChildAt(0)
        : card instanceof LinearLayout ? ((LinearLayout) card).getChildAt(0) : null;
    // Shows the card's poster drawable at once, before any higher-quality artwork arrives.
    if (art instanceof ImageView) hero.img.setImageDrawable(((ImageView) art).getDrawable());
    // Only movie and series items with an id get a delayed artwork load. Rescheduling on each call
    // means moving focus quickly across cards loads only the one left in place for 300ms.
    if (("movie".equals(kind) || "series".equals(kind)) && !item.optString("id").isEmpty()) {
      if (hero.pending != null) hero.img.removeCallbacks(hero.pending);
      hero.pending = new Runnable() {
        @Override public void run() {
          if (hero.card == card && card.isAttachedToWindow() && hero.current(kit.a))
            PrincePlayerArtwork.load(kit.a, hero.img, item, kind, true);
        }
      };
      hero.img.postDelayed(hero.pending, 300);
    }
  }

  /**
   * Turns a poster card into a rounded tile: the art fills it with centre-crop, and a non-text
   * second child becomes a bottom darkening fade. Only the first TextView without the
   * prince_shahid_marked tag becomes a two-line caption along the bottom edge; the loop stops
   * after it.
   */
  private static void styleCard(PrincePlayerUi.PrincePlayerKit kit, FrameLayout card) {
    card.setBackgroundColor(kit.panel); PrincePlayerShahidVisuals.round(card, kit.px(6));
    PrincePlayerShahidVisuals.focusCard(kit, card); View art = card.getChildAt(0);
    art.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    if (art instanceof ImageView) {
      ImageView poster = (ImageView) art;
      poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
      PrincePlayerArtworkFallback.mark(poster);
    }
    if (card.getChildCount() > 1 && !(card.getChildAt(1) instanceof TextView)) {
      card.getChildAt(1).setBackground(PrincePlayerShahidVisuals.fade(Color.TRANSPARENT, 0xe0000000));
    }
    for (int index = 1; index < card.getChildCount(); index++) {
      View child = card.getChildAt(index);
      if (child instanceof TextView && child.getTag(R.id.prince_shahid_marked) == null) {
        TextView label = (TextView) child;
        label.setBackgroundColor(Color.TRANSPARENT); label.setTextColor(Color.WHITE);
        label.setSingleLine(false); label.setMaxLines(2); label.setGravity(Gravity.START | Gravity.BOTTOM);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, kit.px(12) * kit.fs);
        label.setPadding(kit.px(6), 0, kit.px(6), kit.px(4));
        label.setLayoutParams(new FrameLayout.LayoutParams(-1, kit.px(30 * kit.fs), Gravity.BOTTOM));
        break;
      }
    }
  }
  /**
   * Live-screen counterpart of netflix, with the same palette setup and failure routing.
   */
  static void live(Activity activity, Object companion, int[] allowed, String background, float textScale) {
    PrincePlayerDialogs.setPalette(allowed, background);
    try { liveImpl(activity, companion, allowed, background, textScale); }
    catch (Throwable failure) { PrincePlayerTheme.failure(activity, failure); }
  }

  /**
   * Requires the root, the preview's view, both list columns and the control bar; the title is
   * optional. Unlike the catalog, an old list container that is not under root is left as it is
   * instead of failing.
   */
  private static void liveImpl(final Activity activity, final Object player, int[] allowed,
      String background, float textScale) {
    FrameLayout root = (FrameLayout) PrincePlayerIntro.get(player, "root");
    Object preview = PrincePlayerIntro.get(player, "preview");
    FrameLayout playerFrame = (FrameLayout) PrincePlayerIntro.get(preview, "view");
    ScrollView packages = (ScrollView) PrincePlayerIntro.get(player, "catScroll");
    ScrollView channels = (ScrollView) PrincePlayerIntro.get(player, "rowScroll");
    LinearLayout controls = (LinearLayout) PrincePlayerIntro.get(player, "bar");
    TextView title = (TextView) PrincePlayerIntro.get(player, "title");
    if (root == null || playerFrame == null || packages == null || channels == null
        || controls == null) throw new IllegalStateException("shahid live contract");
    PrincePlayerUi.PrincePlayerKit kit = new PrincePlayerUi.PrincePlayerKit(activity, allowed, background, textScale);
    View listContainer = packages;
    while (listContainer.getParent() != root && listContainer.getParent() instanceof View) {
      listContainer = (View) listContainer.getParent();
    }
    if (listContainer.getParent() != root) listContainer = null;
    PrincePlayerIntro.detach(packages); PrincePlayerIntro.detach(channels);
    PrincePlayerIntro.detach(controls);
    if (title != null) PrincePlayerIntro.detach(title);
    PrincePlayerIntro.detach(playerFrame);
    if (listContainer != null) listContainer.setVisibility(View.GONE);
    root.setBackgroundColor(kit.bg);
    final PrincePlayerUi.PrincePlayerStage scene = new PrincePlayerUi.PrincePlayerStage(activity);
    scene.setTag("shahid-live");
    root.addView(scene, new FrameLayout.LayoutParams(-1, -1));
    // The preview player fills the whole stage, and a shade darkens its bottom band from 300 to H
    // behind the title and controls.
    scene.add(playerFrame, 0, 0, W, H);
    View playerShade = new View(activity);
    playerShade.setBackground(PrincePlayerShahidVisuals.fade(kit.bg & 0x00ffffff,
        (kit.bg & 0x00ffffff) | 0xcc000000));
    playerShade.setClickable(false); playerShade.setFocusable(false);
    scene.add(playerShade, 0, 300, W, H);
    final ScrollView[] columns = new ScrollView[] {packages, channels};
    for (ScrollView column : columns) {
      column.setVisibility(View.VISIBLE);
      column.setPadding(kit.px(6), kit.px(6), kit.px(6), kit.px(6));
      column.setVerticalScrollBarEnabled(false);
    }
    packages.setBackground(kit.shape((kit.panel & 0x00ffffff) | 0xb0000000, 0, 0, 10));
    channels.setBackground(kit.shape((kit.bg & 0x00ffffff) | 0xd0000000, 0, 0, 0));
    // Packages and channels share the same slot on the left. Only one is visible at a time:
    // channels start invisible, and a package click swaps them.
    scene.add(packages, 0, 52, 238, H);
    scene.add(channels, 0, 52, 238, H);
    channels.setVisibility(View.INVISIBLE);
    // Returns from channels to the package list and focuses the package list's inner view.
    scene.add(PrincePlayerShahidVisuals.pill(kit, "Bouquets", "list", false, new Runnable() {
      @Override public void run() {
        packages.setVisibility(View.VISIBLE);
        channels.setVisibility(View.INVISIBLE);
        if (packages.getChildCount() > 0) packages.getChildAt(0).requestFocus();
      }
    }, "shahid-live-packages"), 0, 8, 238, 44);
    HorizontalScrollView actions = new HorizontalScrollView(activity);
    actions.setHorizontalScrollBarEnabled(false);
    actions.setTag("shahid-live-controls");
    actions.addView(controls, new FrameLayout.LayoutParams(-2, -1));
    scene.add(actions, 258, 404, 760, 448);
    if (title != null) {
      title.setTextColor(Color.WHITE); title.setSingleLine(true);
      title.setTextSize(TypedValue.COMPLEX_UNIT_PX, kit.px(20) * textScale);
      title.setTypeface(kit.bold); title.setTag("shahid-live-title");
      scene.add(title, 258, 362, 760, 402);
    }
    // Per column, index 0 packages and 1 channels: the inner list, its child count and its last
    // child at the last styling. The -1 counts make the first pass always style.
    final View[] packageSnapshot = new View[2];
    final View[] lastChild = new View[2];
    final int[] childCount = new int[] {-1, -1};
    final Runnable sync = new Runnable() {
      @Override public void run() {
        for (int index = 0; index < columns.length; index++) {
          View first = columns[index].getChildAt(0);
          if (!(first instanceof ViewGroup)) continue;
          ViewGroup list = (ViewGroup) first;
          int count = list.getChildCount();
          View last = count == 0 ? null : list.getChildAt(count - 1);
          // A column is restyled only when its inner list, count or last child changed since the
          // previous pass.
          if (first == packageSnapshot[index] && count == childCount[index]
              && last == lastChild[index]) continue;
          packageSnapshot[index] = first; childCount[index] = count; lastChild[index] = last;
          styleLive(kit, list, index == 1);
        }
        // These run on every layout pass. Each one checks tags or compares values before changing
        // anything, so a repeated pass does no extra work.
        styleControls(kit, controls); bindPackageSelection(kit, packages, channels);
        fitLiveRows(kit, packages); fitLiveRows(kit, channels);
        PrincePlayerLivePreview.bind(activity, player, playerFrame, channels);
      }
    };
    root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() { sync.run(); }
    });
    // Styles the screen immediately rather than waiting for the first layout.
    sync.run();
  }
  /**
   * Sizes rows so 16 of them fill the visible height, spreading the remainder one pixel at a time.
   * With 390px: base 24, remainder 6, so rows with index % 16 < 6 are 25px and the rest 24px,
   * which totals 390. Margins come out of each row's share, and params are set only when they
   * change, to avoid a relayout loop.
   */
  private static void fitLiveRows(PrincePlayerUi.PrincePlayerKit kit, ScrollView list) {
    if (list.getChildCount() == 0 || !(list.getChildAt(0) instanceof ViewGroup)) return;
    ViewGroup group = (ViewGroup) list.getChildAt(0);
    int available = list.getHeight() - list.getPaddingTop() - list.getPaddingBottom();
    if (available <= 0) available = kit.px(390);
    int rows = Math.max(1, 16), baseHeight = Math.max(1, available / rows);
    for (int index = 0; index < group.getChildCount(); index++) {
      View child = group.getChildAt(index);
      ViewGroup.LayoutParams params = child.getLayoutParams();
      int margins = params instanceof ViewGroup.MarginLayoutParams
          ? ((ViewGroup.MarginLayoutParams) params).topMargin
          + ((ViewGroup.MarginLayoutParams) params).bottomMargin : 0;
      int extra = index % rows < available % rows ? 1 : 0;
      int height = Math.max(1, baseHeight + extra - margins);
      if (params.height != height) {
        params.height = height;
        child.setLayoutParams(params);
      }
      if (child.getMinimumHeight() != 0) child.setMinimumHeight(0);
      // Wrapped package rows must keep zero padding so their overlay covers the whole row.
      if (Boolean.TRUE.equals(child.getTag(R.id.prince_package_wrapped))
          && (child.getPaddingLeft() != 0 || child.getPaddingTop() != 0
          || child.getPaddingRight() != 0 || child.getPaddingBottom() != 0)) {
        child.setPadding(0, 0, 0, 0);
      }
    }
  }
  /**
   * Wraps each package row in a FrameLayout holding the original row plus a focusable overlay.
   * Focus then lands on the overlay and shows its highlight. Already wrapped rows are skipped
   * through the prince_package_wrapped tag.
   */
  private static void bindPackageSelection(final PrincePlayerUi.PrincePlayerKit kit,
      final ScrollView categories, final ScrollView channels) {
    if (categories.getChildCount() == 0 || !(categories.getChildAt(0) instanceof LinearLayout)) return;
    LinearLayout list = (LinearLayout) categories.getChildAt(0);
    for (int index = 0; index < list.getChildCount(); index++) {
      final View original = list.getChildAt(index);
      if (Boolean.TRUE.equals(original.getTag(R.id.prince_package_wrapped))) continue;
      ViewGroup.LayoutParams params = original.getLayoutParams();
      // The row is removed and the wrapper is inserted at the same index, so the order is kept and
      // the loop moves on to the next original row.
      list.removeViewAt(index);
      final FrameLayout row = new FrameLayout(categories.getContext());
      row.setTag(R.id.prince_package_wrapped, Boolean.TRUE);
      // Marked as already styled so styleLive leaves the wrapper alone.
      row.setTag(R.id.prince_live_styled, Boolean.TRUE);
      row.setTag("shahid-package:" + index);
      row.addView(original, new FrameLayout.LayoutParams(-1, -1));
      row.setAddStatesFromChildren(true);
      // The original row can no longer take focus, and its descendants are blocked too, so focus
      // can only reach the overlay.
      original.setFocusable(false); original.setFocusableInTouchMode(false);
      original.setBackgroundColor(Color.TRANSPARENT);
      PrincePlayerShahidVisuals.row(kit, row, 24); row.setPadding(0, 0, 0, 0);
      if (original instanceof ViewGroup)
        ((ViewGroup) original).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      final View overlay = new View(categories.getContext());
      overlay.setFocusable(true); overlay.setClickable(true);
      overlay.setContentDescription(PrincePlayerIntro.label(original));
      android.graphics.drawable.StateListDrawable focus =
          new android.graphics.drawable.StateListDrawable();
      android.graphics.drawable.GradientDrawable selected = new android.graphics.drawable.GradientDrawable();
      selected.setColor(0x1822c8a0); selected.setStroke(2, 0xff22c8a0);
      focus.addState(new int[] {android.R.attr.state_focused}, selected);
      focus.addState(new int[] {}, new android.graphics.drawable.ColorDrawable(
          android.graphics.Color.TRANSPARENT));
      overlay.setBackground(focus);
      overlay.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // Clicking the overlay runs the original click, then swaps the package list for the
          // channel list. Focus moves to the first focusable channel in a posted step, after the
          // swap has taken effect.
          original.performClick(); categories.setVisibility(View.GONE);
          channels.setVisibility(View.VISIBLE); channels.post(new Runnable() {
            @Override public void run() {
              if (channels.getChildCount() > 0) {
                View target = PrincePlayerIntro.firstFocusable(channels.getChildAt(0));
                if (target != null) target.requestFocus();
              }
            }
          });
        }
      });
      row.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
      // Rows without params get full width and a height of 32px.
      if (params == null) params = new LinearLayout.LayoutParams(-1, 32);
      list.addView(row, index, params);
    }
  }

  /**
   * Turns each bar button into a 34px round icon button, once per button through the
   * prince_control_styled tag. The text becomes transparent at 1px so it takes no room but is
   * still kept as the content description. The glyph, chosen from the button, is drawn in the
   * foreground.
   */
  private static void styleControls(PrincePlayerUi.PrincePlayerKit kit, ViewGroup bar) {
    bar.setPadding(0, 0, 0, 0);
    if (bar instanceof LinearLayout) {
      LinearLayout linear = (LinearLayout) bar;
      if (linear.getGravity() != (Gravity.START | Gravity.CENTER_VERTICAL))
        linear.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }
    for (int index = 0; index < bar.getChildCount(); index++) {
      View child = bar.getChildAt(index);
      if (!(child instanceof Button) || Boolean.TRUE.equals(child.getTag(R.id.prince_control_styled))) continue;
      child.setTag(R.id.prince_control_styled, Boolean.TRUE);
      Button button = (Button) child;
      button.setContentDescription(button.getText());
      button.setBackground(PrincePlayerShahidVisuals.ring(kit,
          (kit.panel & 0x00ffffff) | 0xb0000000, 100));
      button.setTextColor(Color.TRANSPARENT); button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1);
      button.setPadding(0, 0, 0, 0); button.setMinWidth(0); button.setMinimumWidth(0);
      button.setMinHeight(0); button.setMinimumHeight(0);
      button.setForeground(PrincePlayerShahidIcons.glyph(kit.a, button, Color.WHITE));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(kit.px(34), kit.px(34));
      params.setMarginEnd(kit.px(10)); button.setLayoutParams(params);
    }
  }
  /**
   * Styles each list row once, through the prince_live_styled tag. Rows are full width and
   * left-to-right, 44 high for channels and 32 for packages, and channel rows get an accent edge
   * mirrored in right-to-left layouts.
   */
  private static void styleLive(PrincePlayerUi.PrincePlayerKit kit, ViewGroup list, boolean channels) {
    list.setPadding(0, 0, 0, 0);
    for (int index = 0; index < list.getChildCount(); index++) {
      View child = list.getChildAt(index);
      if (Boolean.TRUE.equals(child.getTag(R.id.prince_live_styled))) continue;
      child.setTag(R.id.prince_live_styled, Boolean.TRUE);
      ViewGroup.LayoutParams parameters = child.getLayoutParams();
      if (parameters != null) parameters.width = -1;
      PrincePlayerShahidVisuals.row(kit, child, channels ? 44 : 32);
      child.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      if (channels) child.setForeground(PrincePlayerShahidVisuals.edge(kit.acc,
          PrincePlayerLanguage.rtl(kit.a)));
      if (child instanceof LinearLayout) {
        LinearLayout row = (LinearLayout) child; row.setGravity(Gravity.CENTER_VERTICAL);
        for (int item = 0; item < row.getChildCount(); item++) {
          View cell = row.getChildAt(item); LinearLayout.LayoutParams params;
          if (cell instanceof TextView) {
            TextView label = (TextView) cell; String text = label.getText().toString();
            // A numeric first cell is zero-padded to three digits in a fixed 34px column: "7"
            // becomes "007", while "1234" stays "1234". Other text cells share the remaining width
            // by weight.
            if (item == 0 && text.matches("[0-9]{1,6}")) {
              label.setText(String.format(java.util.Locale.ROOT, "%03d",
                  Integer.parseInt(text)));
              params = new LinearLayout.LayoutParams(kit.px(34), -1);
            } else {
              params = new LinearLayout.LayoutParams(0, -1, 1);
              label.setPadding(kit.px(6), 0, 0, 0);
            }
            label.setGravity(Gravity.CENTER_VERTICAL);
          } else {
            // Non-text cells are sized as icons: 38 by 32 in channel rows, 22 by 22 in package
            // rows.
            int icon = channels ? 32 : 22;
            params = new LinearLayout.LayoutParams(kit.px(channels ? 38 : 22), kit.px(icon));
          }
          cell.setLayoutParams(params);
        }
      }
    }
  }
  /**
   * GridView-catalog counterpart of netflix, with the same palette setup and failure routing.
   */
  static void catalog(Activity activity, Object player, int[] allowed, String background, float textScale) {
    PrincePlayerDialogs.setPalette(allowed, background);
    try { catalogImpl(activity, player, allowed, background, textScale); }
    catch (Throwable failure) { PrincePlayerTheme.failure(activity, failure); }
  }
  private static void catalogImpl(final Activity activity, final Object player, int[] allowed,
      String background, float textScale) {
    LinearLayout root = (LinearLayout) PrincePlayerIntro.get(player, "root");
    GridView grid = (GridView) PrincePlayerIntro.get(player, "grid");
    TextView status = (TextView) PrincePlayerIntro.get(player, "status");
    LinearLayout page = (LinearLayout) PrincePlayerIntro.get(player, "paging");
    if (root == null || grid == null || status == null)
      throw new IllegalStateException("shahid catalog contract");
    PrincePlayerUi.PrincePlayerKit kit = new PrincePlayerUi.PrincePlayerKit(activity, allowed, background, textScale);
    List<View> captured = new ArrayList<View>();
    // Root's children are captured before removeAllViews, so they can be placed again on the
    // stage.
    for (int index = 0; index < root.getChildCount(); index++) captured.add(root.getChildAt(index));
    root.removeAllViews(); root.setPadding(0, 0, 0, 0);
    PrincePlayerUi.PrincePlayerStage scene = frame(kit, root, "shahid-catalog");
    List<View> actions = new ArrayList<View>(); List<String> labels = new ArrayList<String>();
    for (View child : captured) {
      if (child == grid || child == page || child == status) continue;
      // Every other original child stays attached as a hidden 1 by 1 view, so performClick on its
      // buttons still reaches their handlers. Their labelled buttons are collected for the bar and
      // the menu.
      child.setVisibility(View.GONE); scene.add(child, 0, 0, 1, 1); buttons(child, actions, labels);
    }
    PrincePlayerIntro.detach(grid);
    grid.setBackgroundColor(Color.TRANSPARENT); grid.setClipToPadding(false);
    grid.setNumColumns(COLS); grid.setColumnWidth(kit.px(CARD_W)); grid.setStretchMode(GridView.NO_STRETCH);
    grid.setHorizontalSpacing(kit.px(GAP)); grid.setVerticalSpacing(kit.px(GAP));
    grid.setPadding(kit.px(6), kit.px(8), 0, 0);
    // The grid fills the area from below the header bar down to the paging strip, which takes the
    // last 34 units.
    scene.add(grid, GX, 46, W, H - 34);
    if (page != null) {
      buttons(page, actions, labels); page.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
      scene.add(page, GX, H - 34, W, H);
    }
    scene.add(status, 0, 0, 1, 1); status.setVisibility(View.GONE);
    List<View> menuActions = new ArrayList<View>(); List<String> menuLabels = new ArrayList<String>();
    // The first button whose lowercased label mentions search becomes the search pill's target.
    // Every other collected button, paging buttons included, goes into the overflow menu in order.
    View find = null, refresh = null; for (int index = 0; index < actions.size(); index++) {
      String text = labels.get(index).toLowerCase();
      if (find == null && text.matches(".*(recherch|search|بحث).*")) find = actions.get(index);
      else { menuActions.add(actions.get(index)); menuLabels.add(labels.get(index));
        if (refresh == null && text.matches(".*(actualis|refresh|تحديث).*")) refresh = actions.get(index); }
    }
    final String back = PrincePlayerLanguage.t(activity, "Retour"); final View searchView = find;
    // Tries the player's back action first. Unless that returns TRUE, it falls back to opening the
    // home screen.
    final Runnable ok = new Runnable() { @Override public void run() {
      if (!Boolean.TRUE.equals(PrincePlayerIntro.call(player, "back")))
        PrincePlayerIntro.call(activity, "openHome"); } };
    final Runnable openSearch = new Runnable() { @Override public void run() {
      // Without a search button, the search pill calls the player's search method directly.
      if (searchView != null) searchView.performClick(); else PrincePlayerIntro.call(player, "search"); } };
    final Runnable openMenu = new Runnable() { @Override public void run() { menu(activity, menuActions, menuLabels); } };
    head(kit, scene, back, 9, ok, openSearch, openMenu);
    final PrincePlayerUi.PrincePlayerKit styleKit = kit;
    TextView count = kit.tv("", 12, true, kit.muted()); count.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    count.setTag("shahid-count"); scene.add(count, W - 120, 10, W - 14, 36);
    // GridView adds children as it lays out and recycles, so each new child is styled at the
    // current column width when it is added.
    grid.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override public void onChildViewAdded(View parent, View child) { restyle(styleKit, child, grid.getColumnWidth()); }
      @Override public void onChildViewRemoved(View parent, View child) {}
    });
    for (int index = 0; index < grid.getChildCount(); index++) restyle(kit, grid.getChildAt(index), grid.getColumnWidth());
    // Recomputes the columns from the grid's width. With 1000px available, a 12px gap and a 180px
    // card: (1000+12)/192 = 5 columns, each (1000-48)/5 = 190 wide. Existing children are restyled
    // only when the count or width changes.
    root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        int available = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        int gap = styleKit.px(GAP);
        if (available > 0) {
          int columns = Math.max(1, Math.min(COLS, (available + gap)
              / (Math.max(1, styleKit.px(CARD_W) * posterScale(styleKit) / 100) + gap)));
          int width = Math.max(1, (available - (columns - 1) * gap) / columns);
          if (grid.getNumColumns() != columns || grid.getColumnWidth() != width) {
            grid.setNumColumns(columns); grid.setColumnWidth(width);
            for (int index = 0; index < grid.getChildCount(); index++)
              restyle(styleKit, grid.getChildAt(index), width);
          }
        }
        // The counter shows the number after the last slash of the status text: "Page 2/120" gives
        // "120", and anything else gives an empty counter.
        String value = status.getText().toString(); int slash = value.lastIndexOf('/');
        String visible = slash >= 0 && value.substring(slash + 1).trim().matches("\\d+")
            ? value.substring(slash + 1).trim() : "";
        if (!visible.contentEquals(count.getText())) count.setText(visible);
      }
    });
  }
  /**
   * Applies only to LinearLayout cards with at least two children. The card is sized at 16:9 for
   * the given width, and the art gets the height left above a 30px two-line label. A width of 190
   * gives a height of 107.
   */
  private static void restyle(PrincePlayerUi.PrincePlayerKit kit, View child, int width) {
    if (!(child instanceof LinearLayout) || ((LinearLayout) child).getChildCount() < 2) return;
    LinearLayout card = (LinearLayout) child; card.setBackgroundColor(kit.panel); card.setPadding(0, 0, 0, 0);
    PrincePlayerShahidVisuals.round(card, kit.px(6));
    if (width <= 0) width = kit.px(CARD_W); int height = Math.max(1, Math.round(width * 9f / 16f));
    card.setLayoutParams(new AbsListView.LayoutParams(width, height));
    View art = card.getChildAt(0), label = card.getChildAt(1);
    art.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(1, height - kit.px(30))));
    if (art instanceof ImageView) ((ImageView) art).setScaleType(ImageView.ScaleType.CENTER_CROP);
    if (label instanceof TextView) { TextView text = (TextView) label; text.setTextColor(Color.WHITE);
      text.setMinLines(2); text.setMaxLines(2); text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      text.setTextSize(TypedValue.COMPLEX_UNIT_PX, kit.px(12) * kit.fs);
      text.setPadding(kit.px(6), 0, kit.px(6), 0);
      text.setLayoutParams(new LinearLayout.LayoutParams(-1, kit.px(30))); }
    PrincePlayerShahidVisuals.focusCard(kit, card);
  }
}
