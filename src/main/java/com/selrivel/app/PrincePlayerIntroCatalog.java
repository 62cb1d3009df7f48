/*
 * Takes over three existing intro screens (a category-and-content screen, a live channel screen
 * and a catalog grid screen) and rebuilds them as Prince card layouts. Each screen's views are
 * read from its shell object by field name through PrincePlayerIntro.get, detached, and placed
 * again on a PrincePlayerStage at fixed coordinates inside a W by H design space. Each entry
 * method sets the dialog palette first, then runs its Impl method inside a catch that passes any
 * Throwable to PrincePlayerTheme.failure. Global layout listeners re-run the row styling as the
 * screens change, and tag keys mark views that are already styled so later passes skip them. GRID
 * links a shell to its kit and count label so render can regroup cards later.
 */
package com.selrivel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrivel.app.PrincePlayerUi.PrincePlayerKit;
import com.selrivel.app.PrincePlayerUi.PrincePlayerStage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Restyles the intro live, catalog and Netflix-style screens into Prince cards. */
final class PrincePlayerIntroCatalog {
    /**
     * Coordinates passed to stage.add are in this W by H design space. GRID_X is the left edge of
     * the content or grid column. CARD_W and CARD_H are the base card size, which is scaled by the
     * introPosterScale percent.
     */
    static final int W = 1024, H = 454, GRID_X = 312, COLS = 5, GAP = 18, ROW_GAP = 7, CARD_W = 114, CARD_H = 169;
    /**
     * Tag key set to Boolean.TRUE on the labels built by head and count.
     */
    private static final int KEEP = 2129657858;
    /**
     * Keys are weak, so a shell that is no longer referenced drops out of the map. Each value is a
     * weak reference to the {kit, count label} array, and netflixImpl also stores that array
     * strongly as a tag on root, so the array lives as long as the root view.
     */
    private static final WeakHashMap<Object, WeakReference<Object[]>> GRID = new WeakHashMap<>();
    private PrincePlayerIntroCatalog() {}

    /**
     * The scaled card width is CARD_W times the percent, and the column count is (702 - card/2) /
     * (card + 6), clamped to 2..7. At 100% the card is 114, so (702-57)/120 gives 5.375, which
     * becomes 5. At 50% the card is 57, so 673.5/63 gives 10.7, which is clamped to 7.
     */
    static int columns(PrincePlayerKit u) {
        float card = CARD_W * PrincePlayerCardSizes.value(u.a,"introPosterScale") / 100f;
        return Math.max(2,Math.min(7,(int)((702f-card*.5f)/(card+6f))));
    }

    /**
     * Paints the host with the first palette color and adds a full-size stage, picking layout
     * params that match the host's type. The stage gets the animated background, then a
     * translucent dark panel covering x 44..304 at full height behind the left column.
     */
    private static PrincePlayerStage frame(PrincePlayerKit u, ViewGroup read) {
        read.setBackgroundColor(PrincePlayerIntro.PALETTE[0]);
        PrincePlayerStage stage=new PrincePlayerStage(u.a);
        read.addView(stage, read instanceof LinearLayout ? new LinearLayout.LayoutParams(-1,-1) : new FrameLayout.LayoutParams(-1,-1));
        PrincePlayerIntroBackground.attach(u.a, stage);
        View canvas=new View(u.a); canvas.setBackgroundColor(0x99000000); stage.add(canvas,44,0,304,H);
        return stage;
    }

    /**
     * The back button sits at the left of the header. Its icon code is 6 when the back action
     * refreshes and 9 otherwise. The search field is a focusable, clickable frame that runs search
     * when clicked. The plus button runs menu, and the title goes in the bottom strip at y
     * 430..452.
     */
    private static void head(PrincePlayerKit u, PrincePlayerStage p, Runnable back, boolean refresh, Runnable search, Runnable menu) {
        p.add(u.button("", refresh ? 6 : 9, true, back), 48,8,76,44);
        FrameLayout field=new FrameLayout(u.a);
        // StateListDrawable uses the first state that matches, so the focused white fill with the
        // accent border must come before the empty-state fallback.
        StateListDrawable states=new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, u.shape(0xffffffff,u.acc,3,2));
        states.addState(new int[0], u.shape(0xffffffff,0,0,2));
        field.setBackground(states); field.setFocusable(true); field.setClickable(true);
        TextView label=u.tv("Search..",15,false,0xff6b6b6b); label.setGravity(Gravity.CENTER_VERTICAL); label.setPadding(u.px(8),0,u.px(8),0); label.setTag(KEEP,Boolean.TRUE); field.addView(label,new FrameLayout.LayoutParams(-1,-1));
        field.setContentDescription("Search"); field.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){search.run();}});
        p.add(field,78,7,266,45); FrameLayout plus=u.button("", 10, true, menu); plus.setContentDescription("Plus"); p.add(plus,270,7,302,45);
        TextView title=u.tv("PRINCE INTRO",12,true,u.acc); title.setTag(KEEP,Boolean.TRUE); title.setGravity(Gravity.CENTER_VERTICAL); p.add(title,50,430,170,452);
    }

    /**
     * Right-aligned label in the bottom strip next to the title. It starts empty, and render or
     * the catalog layout listener fills it.
     */
    private static TextView count(PrincePlayerKit u,PrincePlayerStage p){TextView t=u.tv("",12,false,0xffe8e0f0);t.setTag(KEEP,Boolean.TRUE);t.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);p.add(t,170,430,300,452);return t;}

    /**
     * Uses the window's decor view as the root that PrincePlayerIntroRails.appendMenu searches.
     */
    static void menu(Activity a, List<View> buttons, List<String> labels) { menu(a, buttons, labels, a.getWindow().getDecorView()); }
    /**
     * Copies both lists so that appendMenu can add entries without changing the caller's lists.
     * The two lists must stay parallel: dialog item i clicks ordered.get(i), and null entries are
     * skipped. When both lists end up empty, only a toast is shown.
     */
    static void menu(Activity activity, List<View> buttons, List<String> labels, View root) {
        List<View> ordered=new ArrayList<>(buttons); List<String> names=new ArrayList<>(labels);
        PrincePlayerIntroRails.appendMenu(root,ordered,names);
        if(ordered.isEmpty()){Toast.makeText(activity,PrincePlayerLanguage.t(activity,"Aucune autre action"),Toast.LENGTH_SHORT).show();return;}
        PrincePlayerDialogs.show(activity,new AlertDialog.Builder(activity).setItems(names.toArray(new String[0]),new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface d,int i){d.dismiss();if(ordered.get(i)!=null)ordered.get(i).performClick();}}).setNegativeButton("Fermer",null));
    }

    /**
     * Walks the tree depth-first and adds each Button that has non-empty text, with its text as
     * the label, so output and labels grow in matching pairs.
     */
    private static void collectButtons(View n, List<View> output, List<String> labels) {
        if (n instanceof Button) {
            String text = ((Button) n).getText().toString();
            if (!text.isEmpty()) { output.add(n); labels.add(text); }
            return;
        }
        if (n instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) n;
            for (int i = 0; i < g.getChildCount(); i++) collectButtons(g.getChildAt(i), output, labels);
        }
    }

    /**
     * Styles each direct child of the list once, marking it with tag 2129657875, so the repeated
     * calls from the layout listener only touch rows added since. Each row gets a fixed height of
     * 30 px-units, zero margins, side padding, the flat accent selection and single-line text.
     */
    static void styleRows(PrincePlayerKit u, ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Boolean.TRUE.equals(row.getTag(2129657875))) continue;
            row.setTag(2129657875, Boolean.TRUE);
            ViewGroup.LayoutParams lp = row.getLayoutParams();
            if (lp != null && lp.height != u.px(30)) { lp.height = u.px(30); row.setLayoutParams(lp); }
            if (lp instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
            row.setPadding(u.px(6), 0, u.px(6), 0);
            flatSelection(u, row, u.acc); sizeText(u, row);
        }
    }
    /** Flat accent background for a row; its text switches to a contrast color while focused or selected. */
    static void flatSelection(PrincePlayerKit u, View row, int accent) {
        // Fast path: when the row already carries a LiveColors with the same accent, the row only
        // restores that background and re-syncs, so no second listener is stacked.
        Object previous = row.getTag(2129657912);
        if (previous instanceof LiveColors && ((LiveColors) previous).accent == accent) {
            if (row.getBackground() != ((LiveColors) previous).states) row.setBackground(((LiveColors) previous).states);
            ((LiveColors) previous).sync();
            return;
        }
        // A row whose current background is a GradientDrawable with a fully opaque solid color is
        // treated as selected even while idle, so it keeps the accent fill. Any other row gets a
        // transparent idle state.
        int idle = row.getBackground() instanceof GradientDrawable
                && ((GradientDrawable) row.getBackground()).getColor() != null
                && Color.alpha(((GradientDrawable) row.getBackground()).getColor().getDefaultColor()) == 255
                ? accent : 0;
        // The focused, activated, pressed and selected states all use the same accent shape, so
        // any of them lights the row.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, u.shape(accent, accent, 1, 4));
        bg.addState(new int[]{android.R.attr.state_activated}, u.shape(accent, accent, 1, 4));
        bg.addState(new int[]{android.R.attr.state_pressed}, u.shape(accent, accent, 1, 4));
        bg.addState(new int[]{android.R.attr.state_selected}, u.shape(accent, accent, 1, 4));
        bg.addState(new int[0], u.shape(idle, 0, 0, 4));
        // When an earlier LiveColors is being replaced, the focus listener it saved is reused
        // instead of the wrapper lambda now installed, so the wrappers do not chain on each other.
        View.OnFocusChangeListener previousFocus = previous instanceof LiveColors
                ? ((LiveColors) previous).original : row.getOnFocusChangeListener();
        boolean selectedIdle = idle != 0;
        // Uses Rec. 709 luma weights to choose the text color. Gold (255,215,0) gives 54.2 + 153.8
        // = 208, which is above 150, so the text is dark. Pure blue gives about 18.4, so the text
        // is white.
        double luminance = Color.red(accent) * .2126 + Color.green(accent) * .7152 + Color.blue(accent) * .0722;
        int contrast = luminance > 150 ? 0xff101820 : 0xffffffff;
        PrincePlayerShahidVisuals.nativeFocusRing(row, u.px(4), 1f, accent);
        // Clears the tints and the foreground so that nothing is drawn over or tints the new state
        // background.
        row.setBackgroundTintList(null);
        row.setForegroundTintList(null);
        row.setForeground(null);
        row.setBackground(bg);
        // The old LiveColors is disposed only after the new background is set, which removes its
        // observer registration and its attach listener.
        if (previous instanceof LiveColors)
            ((LiveColors) previous).dispose();
        LiveColors colors = new LiveColors(accent, bg, previousFocus, row, contrast, selectedIdle);
        row.setTag(2129657912, colors);
        // The attach listener registers the global focus listener on each attach. When the row is
        // already attached, that callback will not fire for the current window, so it is called
        // directly.
        row.addOnAttachStateChangeListener(colors);
        if (row.isAttachedToWindow()) colors.onViewAttachedToWindow(row);
        colors.sync();
        // Calls the saved listener first, then reasserts the background and cancels any scale
        // animation or elevation that other code may have applied. The text turns white only when
        // the row is unfocused, unselected and not selected-while-idle.
        row.setOnFocusChangeListener((v, has) -> {
            if (previousFocus != null) previousFocus.onFocusChange(v, has);
            v.setBackground(bg); v.animate().cancel(); v.setScaleX(1f); v.setScaleY(1f); v.setElevation(0f);
            liveText(v,!has&&!v.isSelected()&&!selectedIdle?0xffffffff:contrast);
        });
        liveText(row,row.hasFocus()||row.isSelected()||selectedIdle?contrast:0xffffffff);
    }

    /**
     * Keeps a row's state background, its activated flag and its text colors in line with focus.
     * It listens to global focus changes on the row's view tree only while the row is attached.
     */
    private static final class LiveColors implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnGlobalFocusChangeListener {
        final StateListDrawable states; final View.OnFocusChangeListener original;
        final int accent; final View row; final int contrast; final boolean selectedIdle;
        /**
         * The ViewTreeObserver this listener is registered with, or null while the row is
         * detached.
         */
        ViewTreeObserver observer;
        LiveColors(int accent,StateListDrawable s,View.OnFocusChangeListener o,View r,int c,
                boolean idle){this.accent=accent;states=s;original=o;row=r;contrast=c;selectedIdle=idle;}
        /**
         * Unregisters from any earlier observer that is still alive before registering, because
         * the tree's observer can change between attachments and a listener should not be
         * registered twice.
         */
        @Override public void onViewAttachedToWindow(View v){
            if(observer!=null&&observer.isAlive())observer.removeOnGlobalFocusChangeListener(this);
            observer=v.getViewTreeObserver();observer.addOnGlobalFocusChangeListener(this);sync();}
        @Override public void onViewDetachedFromWindow(View v){
            if(observer!=null&&observer.isAlive())observer.removeOnGlobalFocusChangeListener(this);
            observer=null;}
        void dispose(){onViewDetachedFromWindow(row); row.removeOnAttachStateChangeListener(this);}
        /**
         * Syncs when the row has focus or is still activated. After focus leaves the row, the
         * activated flag left by an earlier sync triggers one more sync, which clears it.
         */
        @Override public void onGlobalFocusChanged(View oldFocus,View newFocus){if(row.hasFocus()||row.isActivated())sync();}
        /**
         * The activated flag mirrors focus, so the state_activated entry tracks focus even inside
         * containers. The background is reapplied in case other code replaced it, and child
         * TextView backgrounds are removed so only the row's highlight shows.
         */
        void sync(){
            boolean hot=row.hasFocus(); if(row.isActivated()!=hot)row.setActivated(hot);
            if(row.getBackground()!=states)row.setBackground(states); clearChildHighlights(row);
            liveText(row,!hot&&!row.isSelected()&&!selectedIdle?0xffffffff:contrast);
        }

        private void clearChildHighlights(View view) {
            if (!(view instanceof ViewGroup)) return;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && child.getBackground() != null) child.setBackground(null);
                clearChildHighlights(child);
            }
        }
    }

    /**
     * Recursively sets the given color on every TextView in the subtree.
     */
    private static void liveText(View v,int color) { if(v instanceof TextView)((TextView)v).setTextColor(color); if(v instanceof ViewGroup) for(int i=0;i<((ViewGroup)v).getChildCount();i++) liveText(((ViewGroup)v).getChildAt(i),color); }

    private static void whiteText(View v) { if(v instanceof TextView)((TextView)v).setTextColor(0xffffffff); if(v instanceof ViewGroup) for(int i=0;i<((ViewGroup)v).getChildCount();i++) whiteText(((ViewGroup)v).getChildAt(i)); }

    /**
     * Text size is 13 px-units times the kit's font scale. Every TextView in the subtree becomes
     * single-line and ellipsized at the end.
     */
    private static void sizeText(PrincePlayerKit u, View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, u.px(13) * u.fs);
            t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (v instanceof ViewGroup) for (int i=0;i<((ViewGroup)v).getChildCount();i++) sizeText(u, ((ViewGroup)v).getChildAt(i));
    }

    /**
     * Child 0 is the media, stretched to fill the card. contain chooses FIT_CENTER over
     * CENTER_CROP. A second child that is not a TextView is hidden. Only the first TextView from
     * index 1 that lacks tag 2129657864 becomes the caption: a 38-unit band at the bottom with up
     * to two lines.
     */
    static void styleCard(PrincePlayerKit u, FrameLayout card, boolean contain) {
        card.setBackground(new PrincePlayerIntroArt.Wordmark(u.px(3)));
        PrincePlayerIntro.focusTile(u, card);
        View media = card.getChildAt(0);
        media.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        if (media instanceof ImageView)((ImageView)media).setScaleType(contain?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);
        if (card.getChildCount()>1&&!(card.getChildAt(1) instanceof TextView))card.getChildAt(1).setVisibility(View.GONE);
        for (int i=1;i<card.getChildCount();i++) {
            View child=card.getChildAt(i);
            if(!(child instanceof TextView)||child.getTag(2129657864)!=null)continue;
            TextView text=(TextView)child;
            text.setBackgroundColor(0xb0000000);
            text.setTextColor(0xffffffff);
            text.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            text.setSingleLine(false);text.setMaxLines(2);text.setEllipsize(TextUtils.TruncateAt.END);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,u.px(14)*u.fs);
            text.setPadding(u.px(3),0,u.px(3),0);
            text.setLayoutParams(new FrameLayout.LayoutParams(-1,u.px(38),Gravity.BOTTOM));
            break;
        }
    }

    /**
     * The size is the base card size times the introPosterScale percent. At 100% this is 114 by
     * 169 px-units, with a 2-unit margin on each side.
     */
    static LinearLayout.LayoutParams cardLp(PrincePlayerKit u, boolean poster) {
        int percent=PrincePlayerCardSizes.value(u.a, "introPosterScale");
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(u.px(CARD_W*percent/100f),u.px(CARD_H*percent/100f));
        lp.setMarginStart(u.px(2));lp.setMarginEnd(u.px(2));lp.topMargin=u.px(2);lp.bottomMargin=u.px(2); return lp;
    }

    /** Restyles the Netflix-style intro screen; any failure is reported through PrincePlayerTheme. */
    static void netflix(Activity a,Object shell,int[] palette,String font,float scale){
        // The palette is set before the Impl method runs, so dialogs shown through
        // PrincePlayerDialogs later use these colors even if the restyle fails.
        PrincePlayerDialogs.setPalette(palette,font);
        try{ netflixImpl(a,shell,palette,font,scale); }catch(Throwable t){ PrincePlayerTheme.failure(a,t); }
    }

    /**
     * Collects Buttons depth-first while skipping the three given subtrees. This leaves only the
     * header's buttons, in tree order, and netflixImpl relies on that order.
     */
    private static void collectHeader(View v, View scroll1, View scroll2, View scroll3, List<Button> out) {
        if (v == scroll1 || v == scroll2 || v == scroll3) return;
        if (v instanceof Button) { out.add((Button) v); return; }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectHeader(g.getChildAt(i), scroll1, scroll2, scroll3, out);
        }
    }

    private static void netflixImpl(Activity a,Object shell,int[] palette,String font,float scale){
        FrameLayout root=(FrameLayout)PrincePlayerIntro.get(shell,"root");
        ScrollView left=(ScrollView)PrincePlayerIntro.get(shell,"leftScroll"), right=(ScrollView)PrincePlayerIntro.get(shell,"rightScroll");
        LinearLayout nav=(LinearLayout)PrincePlayerIntro.get(shell,"categoryList"), content=(LinearLayout)PrincePlayerIntro.get(shell,"content");
        // Each of these views is required. A missing one throws, and netflix reports the exception
        // as a failure.
        if(root==null||left==null||right==null||nav==null||content==null) throw new IllegalStateException("intro netflix contract");
        View playerChoice=(View)PrincePlayerIntro.get(shell,"playerChoice");
        // Climbs from the left list to the ancestor that is a direct child of root. That branch
        // holds the header buttons.
        View header=left; while(header.getParent()!=root&&header.getParent() instanceof View) header=(View)header.getParent();
        if(header.getParent()!=root) throw new IllegalStateException("netflix left list is not under root");
        List<Button> nativeButtons=new ArrayList<>();
        collectHeader(header, left, right, playerChoice, nativeButtons);
        // Button indexes used below: 0 is search, 1 to 3 go to the menu, 4 is the player button
        // and 5 is the bar button.
        if(nativeButtons.size()<6) throw new IllegalStateException("netflix header buttons: "+nativeButtons.size());
        PrincePlayerKit u=new PrincePlayerKit(a,palette,font,scale);
        // The left and right lists are detached before their header branch is hidden, so they can
        // be placed on the stage while the rest of the branch stays hidden.
        PrincePlayerIntro.detach(left);PrincePlayerIntro.detach(right);header.setVisibility(View.GONE);
        View backdrop=(View)PrincePlayerIntro.get(shell,"backdrop");if(backdrop!=null)backdrop.setVisibility(View.GONE);
        View shade=(View)PrincePlayerIntro.get(shell,"shade");if(shade!=null)shade.setVisibility(View.GONE);
        PrincePlayerStage p=frame(u,root);
        Button search=nativeButtons.get(0),bar=nativeButtons.get(5),player=nativeButtons.get(4);
        List<View> menuButtons=new ArrayList<>(); List<String> menuLabels=new ArrayList<>();
        // Menu order: buttons 1 to 3, then the player choice if present, then the bar button last.
        for(int i=1;i<4;i++){menuButtons.add(nativeButtons.get(i));menuLabels.add(nativeButtons.get(i).getText().toString());}
        if(playerChoice!=null){menuButtons.add(playerChoice);menuLabels.add(playerChoice instanceof TextView?((TextView)playerChoice).getText().toString():"Lecteur");}
        menuButtons.add(bar);menuLabels.add(bar.getText().toString());
        head(u,p,new Runnable(){public void run(){player.performClick();}},true,new Runnable(){public void run(){search.performClick();}},new Runnable(){public void run(){menu(a,menuButtons,menuLabels,root);}});
        // The left list fills the column over the translucent panel, between the header and the
        // bottom strip (y 50..426).
        left.setBackground(null);left.setPadding(0,0,0,0);p.add(left,44,50,304,426);
        // The content scroller takes the full height from GRID_X to the right edge.
        right.setPadding(0,0,0,0);content.setPadding(0,u.px(8),0,u.px(10));p.add(right,GRID_X,0,W,H);
        // The registry is held strongly by the root tag and weakly in GRID, and render reads the
        // kit and count label back from it.
        TextView total=count(u,p);Object[]registry={u,total};root.setTag(2129657868,registry);GRID.put(shell,new java.lang.ref.WeakReference<>(registry));
        PrincePlayerIntroRails.attach(u,root,content,total);
        // A single-element array holds the last structure signature so the anonymous listener can
        // update it.
        final String[] acrossStructures = new String[1];
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override public void onGlobalLayout(){
                View navButton=nav.getChildCount()>0?nav.getChildAt(nav.getChildCount()-1):null;
                // The signature joins the row count, the identity of the last row and the category
                // id, for example "12|55301|all". Rows are restyled only when it changes, and
                // styleRows itself skips rows it has already tagged.
                String structure=nav.getChildCount()+"|"+System.identityHashCode(navButton)
                    +"|"+PrincePlayerIntro.get(shell,"categoryId");
                if(structure.equals(acrossStructures[0]))return;
                acrossStructures[0]=structure;styleRows(u,nav);}});
        // Styles the current rows now, because the layout listener only fires on the next layout
        // pass.
        styleRows(u,nav);
    }

    /** Regroups the content grid cards into rows of columns(u) cards and updates the count label. */
    static void render(Object shell,JSONArray channels){
        // Does nothing when netflixImpl never registered this shell, or when its registry has been
        // collected.
        WeakReference<Object[]> ref=GRID.get(shell); Object[] r=ref==null?null:ref.get();
        if(r==null)return;final PrincePlayerKit u=(PrincePlayerKit)r[0];final TextView total=(TextView)r[1];
        LinearLayout content=(LinearLayout)PrincePlayerIntro.get(shell,"content");if(content==null)return;
        List<View> cards=new ArrayList<>(); List<LinearLayout> oldRows=new ArrayList<>(); String shown="";
        // A child row whose first child has a String tag starting with "grid:" is an old grid row,
        // and its cards are gathered in order. A TextView ending in "/digits" is a counter: the
        // number is kept and the counter is hidden, so "1-20 / 348" gives shown = "348".
        for(int i=0;i<content.getChildCount();i++){
            View child=content.getChildAt(i);
            if(child instanceof LinearLayout && ((LinearLayout)child).getChildCount()>0){
                Object tag=((LinearLayout)child).getChildAt(0).getTag();
                if(tag instanceof String && ((String)tag).startsWith("grid:")){
                    oldRows.add((LinearLayout)child);
                    for(int j=0;j<((LinearLayout)child).getChildCount();j++)cards.add(((LinearLayout)child).getChildAt(j));continue;
                }
            }
            if(child instanceof TextView){String text=((TextView)child).getText().toString();int slash=text.lastIndexOf('/');if(slash>=0&&text.substring(slash+1).trim().matches("\\d+")){shown=text.substring(slash+1).trim();child.setVisibility(View.GONE);}}
        }
        boolean favourites=Boolean.TRUE.equals(PrincePlayerIntro.get(shell,"favourites"));String categoryId=String.valueOf(PrincePlayerIntro.get(shell,"categoryId"));
        // The label reads, for example, "Favori(348)", "Tout(348)" for category "all", or the
        // category name followed by the count. With no counter it is cleared.
        if(!shown.isEmpty()){String name=favourites?PrincePlayerLanguage.t(u.a,"Favori"):("all".equals(categoryId)?PrincePlayerLanguage.t(u.a,"Tout"):String.valueOf(PrincePlayerIntro.get(shell,"categoryName")));total.setText(name+"("+shown+")");}else total.setText("");
        // New rows go where the first old row was. Old rows are emptied before removal so the
        // cards no longer have a parent and can be added to the new rows.
        if(cards.isEmpty())return; int insert=content.indexOfChild(oldRows.get(0)); for(LinearLayout row:oldRows){row.removeAllViews();content.removeView(row);} int row=0;LinearLayout current=null;Activity a=u.a;
        // Starts a new row every columns(u) cards, so 12 cards with 5 columns give rows of 5, 5
        // and 2 at insert, insert+1 and insert+2. A "grid:N" tag indexes channels at N, and a
        // match is stored under tag 2129657861. Cards that are FrameLayouts with at least three
        // children get the card style.
        for(int i=0;i<cards.size();i++){View card=cards.get(i);if(i%columns(u)==0){current=new LinearLayout(a);current.setClipChildren(false);content.addView(current,insert+row++,new LinearLayout.LayoutParams(-1,-2));}current.addView(card,cardLp(u,i%columns(u)==columns(u)-1));PrincePlayerShahidVisuals.reserveFocusSpace(card,card.getLayoutParams().width,card.getLayoutParams().height,u.px(2));Object pos=card.getTag();JSONObject channel=null;if(channels!=null&&pos instanceof String){try{channel=channels.optJSONObject(Integer.parseInt(((String)pos).substring(5)));}catch(NumberFormatException ignored){}}if(channel!=null)card.setTag(2129657861,channel);if(card instanceof FrameLayout&&((FrameLayout)card).getChildCount()>=3)styleCard(u,(FrameLayout)card,false);}PrincePlayerIntro.decorate(shell);
    }

    static void live(Activity a,Object shell,int[] palette,String font,float scale){
        PrincePlayerDialogs.setPalette(palette,font);
        try{ liveImpl(a,shell,palette,font,scale); }catch(Throwable t){ PrincePlayerTheme.failure(a,t); }
    }

    /**
     * Picks the longest text that is not all digits, so ["12", "Sport HD"] gives "Sport HD". When
     * every text is numeric, it falls back to the first text. With no text it returns "".
     */
    private static String titleOf(View row){List<String>texts=new ArrayList<>();texts(row,texts);String best="";for(String text:texts)if(!text.matches("\\d+")&&text.length()>best.length())best=text;return best.isEmpty()&&!texts.isEmpty()?texts.get(0):best;}
    /**
     * Gathers the trimmed, non-blank TextView texts depth-first.
     */
    private static void texts(View v,List<String>out){if(v instanceof TextView&&((TextView)v).getText().toString().trim().length()>0)out.add(((TextView)v).getText().toString().trim());if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)texts(((ViewGroup)v).getChildAt(i),out);}
    /**
     * Returns the first ImageView, depth-first, that has a drawable, or null.
     */
    private static ImageView logoOf(View v){if(v instanceof ImageView&&((ImageView)v).getDrawable()!=null)return(ImageView)v;if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++){ImageView logo=logoOf(((ViewGroup)v).getChildAt(i));if(logo!=null)return logo;}return null;}

    private static void liveImpl(Activity a,Object shell,int[] palette,String font,float scale){
        // The preview frame is the "view" field of the shell's "preview" object.
        FrameLayout root=(FrameLayout)PrincePlayerIntro.get(shell,"root");FrameLayout preview=(FrameLayout)PrincePlayerIntro.get(PrincePlayerIntro.get(shell,"preview"),"view");
        ScrollView categories=(ScrollView)PrincePlayerIntro.get(shell,"catScroll"),rows=(ScrollView)PrincePlayerIntro.get(shell,"rowScroll");
        LinearLayout bar=(LinearLayout)PrincePlayerIntro.get(shell,"bar");TextView title=(TextView)PrincePlayerIntro.get(shell,"title");
        // The title is optional; every other view here is required, and a missing one throws.
        if(root==null||preview==null||categories==null||rows==null||bar==null)throw new IllegalStateException("intro live contract");
        PrincePlayerKit u=new PrincePlayerKit(a,palette,font,scale);
        // Finds the direct child of root that holds the category list, so it can be hidden after
        // the panels are detached. It is null when the list is not under root.
        View categoryBranch=categories; while(categoryBranch.getParent()!=root&&categoryBranch.getParent() instanceof View)categoryBranch=(View)categoryBranch.getParent();if(categoryBranch.getParent()!=root)categoryBranch=null;
        PrincePlayerIntro.detach(categories);PrincePlayerIntro.detach(rows);PrincePlayerIntro.detach(bar);if(title!=null)PrincePlayerIntro.detach(title);PrincePlayerIntro.detach(preview);
        // The preview is added to the stage first so it fills the whole stage and is drawn beneath
        // the panels.
        if(categoryBranch!=null)categoryBranch.setVisibility(View.GONE);PrincePlayerStage p=new PrincePlayerStage(a);root.addView(p,new FrameLayout.LayoutParams(-1,-1));p.add(preview,0,0,W,H);
        boolean rtl=PrincePlayerLanguage.rtl(a);p.setLayoutDirection(rtl?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
        for(ScrollView panel:new ScrollView[]{categories,rows}){panel.setVisibility(View.VISIBLE);panel.setPadding(u.px(4),0,u.px(4),0);panel.setBackground(u.shape(0xce101018,0,0,0));panel.setVerticalScrollBarEnabled(false);panel.setClipToOutline(false);}
        // The categories column spans x 0..263 and the channel rows span x 265..535. The bar sits
        // below at the right, with the title just above it.
        p.add(categories,0,0,263,H);p.add(rows,265,0,535,H);
        HorizontalScrollView barScroll=new HorizontalScrollView(a);barScroll.setHorizontalScrollBarEnabled(false);barScroll.setBackground(u.shape(0xb0202020,0x55ffffff,1,0));barScroll.addView(bar,new FrameLayout.LayoutParams(-2,-1));p.add(barScroll,600,412,1016,450);
        if(title!=null){title.setTextColor(0xffffffff);title.setSingleLine(true);title.setTextSize(TypedValue.COMPLEX_UNIT_PX,u.px(14)*scale);p.add(title,600,380,1016,410);}
        // On each pass, a panel's rows are restyled only when its list view, its row count or its
        // last row changed. The counts start at -1, so the first pass always styles. Row heights
        // are refitted on every pass. Panel index 1 holds the channel rows. The preview is bound
        // after both panels.
        final ScrollView[] panels={categories,rows};final View[]lastRowList=new View[2];final View[]lastRow=new View[2];final int[]lastRowCount={-1,-1};Runnable sync=new Runnable(){public void run(){for(int panel=0;panel<panels.length;panel++){
            View rowList=panels[panel].getChildAt(0);if(!(rowList instanceof ViewGroup))continue;ViewGroup group=(ViewGroup)rowList;int rowCount=group.getChildCount();View newestRow=rowCount==0?null:group.getChildAt(rowCount-1);if(rowList!=lastRowList[panel]||rowCount!=lastRowCount[panel]||newestRow!=lastRow[panel]){lastRowList[panel]=rowList;lastRowCount[panel]=rowCount;lastRow[panel]=newestRow;styleLiveRows(u,rowList,font,palette[2],panel==1);}
            fitSixteenRows(panels[panel],group,u,panel==1);}PrincePlayerLivePreview.bind(a,shell,preview,rows);}};
        // Runs sync on every global layout and once immediately.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){public void onGlobalLayout(){sync.run();}});sync.run();
    }

    /**
     * Splits the viewport into 16 integer row heights that sum exactly to it. With a viewport of
     * 454: row 0 gets 28, row 1 gets 56-28 = 28, row 2 gets 85-56 = 29, and so on. Rows after the
     * sixteenth repeat the pattern. Before the first layout the viewport is 0 or less and nothing
     * changes.
     */
    private static void fitSixteenRows(ScrollView scroller,ViewGroup rows,PrincePlayerKit u,boolean channelRows){
        int viewport=scroller.getHeight()-scroller.getPaddingTop()-scroller.getPaddingBottom();if(viewport<=0)return;
        for(int index=0;index<rows.getChildCount();index++){
            View row=rows.getChildAt(index);int sixteenth=index%16,height=(sixteenth+1)*viewport/16-sixteenth*viewport/16;
            ViewGroup.LayoutParams lp=row.getLayoutParams();if(lp.height!=height){lp.height=height;row.setLayoutParams(lp);}
            // Text is half the row height times the font scale clamped to 1..1.24 and the profile
            // scale, capped at 85% of the height and at least 1. A height of 28 with both scales
            // at 1 gives 14.
            float text=Math.max(1f,Math.min(height*.85f,height*.5f*Math.min(Math.max(u.fs,1f),1.24f)*PrincePlayerThemeProfiles.textScale(u.a,channelRows)));
            fitRowContents(row,text);PrincePlayerIntroChannelLogo.sync(u,row,height);
        }
    }
    /**
     * Text size is changed only when it differs by more than 0.1, so layout passes that change
     * nothing do not set the size again.
     */
    private static void fitRowContents(View view,float size){if(view instanceof TextView){TextView text=(TextView)view;if(Math.abs(text.getTextSize()-size)>.1f)text.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);}else if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)fitRowContents(((ViewGroup)view).getChildAt(i),size);}

    /**
     * Each row is styled once, marked with tag 2129657874. The row is laid out left to right at
     * full width with an initial height of 26 times max(1, font scale), which fitSixteenRows later
     * replaces.
     */
    private static void styleLiveRows(PrincePlayerKit u,View parent,String font,int active,boolean channelRows){
        if(!(parent instanceof ViewGroup))return;ViewGroup rows=(ViewGroup)parent;rows.setPadding(0,0,0,0);
        for(int i=0;i<rows.getChildCount();i++){View child=rows.getChildAt(i);if(Boolean.TRUE.equals(child.getTag(2129657874)))continue;child.setTag(2129657874,Boolean.TRUE);
            ViewGroup.LayoutParams lp=child.getLayoutParams();lp.width=-1;lp.height=u.px(26*Math.max(1f,u.fs));if(lp instanceof ViewGroup.MarginLayoutParams)((ViewGroup.MarginLayoutParams)lp).setMargins(0,0,0,0);child.setLayoutParams(lp);
            child.setMinimumHeight(0);child.setMinimumWidth(0);child.setPadding(u.px(3),0,u.px(3),0);child.setClipToOutline(false);child.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);flatSelection(u,child,active);compactLiveText(u,child,font);
            if(child instanceof LinearLayout){LinearLayout row=(LinearLayout)child;row.setGravity(Gravity.CENTER_VERTICAL);
                // A numeric first column is zero-padded to 3 digits on channel rows and 2
                // otherwise, so "7" becomes "007" or "07" and longer numbers keep all their
                // digits. Other TextViews share the remaining width by weight, and non-text
                // children are fixed at 22 by 22.
                for(int column=0;column<row.getChildCount();column++){View rowChild=row.getChildAt(column);LinearLayout.LayoutParams column_lp;if(rowChild instanceof TextView){TextView text=(TextView)rowChild;String value=text.getText().toString();if(column==0&&value.matches("[0-9]{1,6}")){int digits=channelRows?3:2;text.setText(String.format(Locale.ROOT,"%0"+digits+"d",Integer.parseInt(value)));column_lp=new LinearLayout.LayoutParams(u.px(channelRows?32:28),-1);}else{column_lp=new LinearLayout.LayoutParams(0,-1,1);text.setPadding(u.px(5),0,0,0);}}else column_lp=new LinearLayout.LayoutParams(u.px(22),u.px(22));rowChild.setLayoutParams(column_lp);}}}}

    /**
     * Makes every TextView in the subtree compact: white, single-line, not all caps, in the given
     * font, at 13 px-units times the font scale.
     */
    private static void compactLiveText(PrincePlayerKit u,View view,String font){if(view instanceof TextView){TextView text=(TextView)view;text.setTextSize(TypedValue.COMPLEX_UNIT_PX,u.px(13)*u.fs);text.setTypeface(Typeface.create(font,Typeface.NORMAL));text.setTextColor(0xffffffff);text.setSingleLine(true);text.setAllCaps(false);text.setEllipsize(TextUtils.TruncateAt.END);text.setGravity(Gravity.CENTER_VERTICAL);}else if(view instanceof ViewGroup)for(int i=0;i<((ViewGroup)view).getChildCount();i++)compactLiveText(u,((ViewGroup)view).getChildAt(i),font);}

    static void catalog(Activity a,Object shell,int[] palette,String font,float scale){PrincePlayerDialogs.setPalette(palette,font);try{ catalogImpl(a,shell,palette,font,scale); }catch(Throwable t){ PrincePlayerTheme.failure(a,t); }}

    private static void catalogImpl(Activity a,Object shell,int[] palette,String font,float scale){
        LinearLayout root=(LinearLayout)PrincePlayerIntro.get(shell,"root");GridView grid=(GridView)PrincePlayerIntro.get(shell,"grid");TextView status=(TextView)PrincePlayerIntro.get(shell,"status");LinearLayout paging=(LinearLayout)PrincePlayerIntro.get(shell,"paging");
        if(root==null||grid==null||status==null)throw new IllegalStateException("intro catalog contract");PrincePlayerKit u=new PrincePlayerKit(a,palette,font,scale);
        // Root's children are copied before removeAllViews so they can be placed again on the new
        // stage.
        List<View> children=new ArrayList<>();for(int i=0;i<root.getChildCount();i++)children.add(root.getChildAt(i));root.removeAllViews();root.setPadding(0,0,0,0);PrincePlayerStage p=frame(u,root);
        // Every child except the grid, paging and status views is hidden but kept on the stage at
        // 1 by 1, so its buttons stay attached for performClick. Their labelled buttons are
        // collected.
        List<View>background=new ArrayList<>();List<String>labels=new ArrayList<>();for(View child:children){if(child!=grid&&child!=paging&&child!=status){child.setVisibility(View.GONE);p.add(child,0,0,1,1);collectButtons(child,background,labels);}}
        // The column count and column width follow the card size, and NO_STRETCH keeps that width.
        // The grid takes y 0..424, leaving 424..H for paging.
        PrincePlayerIntro.detach(grid);grid.setBackgroundColor(0x00000000);grid.setClipToPadding(false);grid.setNumColumns(columns(u));grid.setColumnWidth(cardLp(u,true).width);grid.setStretchMode(GridView.NO_STRETCH);grid.setHorizontalSpacing(u.px(6));grid.setVerticalSpacing(u.px(7));grid.setPadding(0,u.px(8),0,0);p.add(grid,GRID_X,0,W,424);
        if(paging!=null){collectButtons(paging,background,labels);paging.setGravity(Gravity.CENTER_VERTICAL|Gravity.END);p.add(paging,GRID_X,424,W,H);}
        // The status view is hidden but kept, because the layout listener reads its text.
        p.add(status,0,0,1,1);status.setVisibility(View.GONE);
        List<View>visualButtons=new ArrayList<>();List<String>visualLabels=new ArrayList<>();View refreshSource=null,searchSource=null;
        // Each label is matched in lowercase. The first label matching the refresh pattern becomes
        // the refresh source, the first matching the search pattern becomes the search source, and
        // all others go into the menu.
        for(int i=0;i<background.size();i++){String key=labels.get(i).toLowerCase();if(refreshSource==null&&key.matches(".*(actualis|refresh|تحديث).*"))refreshSource=background.get(i);else if(searchSource==null&&key.matches(".*(recherch|search|بحث).*"))searchSource=background.get(i);else{visualButtons.add(background.get(i));visualLabels.add(labels.get(i));}}
        final View refresh=refreshSource,search=searchSource;final View[]menuButtons=visualButtons.toArray(new View[0]);final String[]menuLabels=visualLabels.toArray(new String[0]);
        // Back clicks the refresh source when there is one, and head then shows the refresh icon.
        // Otherwise it calls the shell's "back", and when that does not return TRUE it calls the
        // activity's "openHome". Search falls back the same way to the shell's "search".
        head(u,p,new Runnable(){public void run(){if(refresh!=null)refresh.performClick();else if(!Boolean.TRUE.equals(PrincePlayerIntro.call(shell,"back"))){PrincePlayerIntro.call(a,"openHome");}}},refresh!=null,new Runnable(){public void run(){if(search!=null)search.performClick();else PrincePlayerIntro.call(shell,"search");}},new Runnable(){public void run(){menu(a,Arrays.asList(menuButtons),Arrays.asList(menuLabels));}});
        // Styles each card view when the GridView adds it, then styles the cards that are already
        // present.
        TextView total=count(u,p);grid.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){public void onChildViewAdded(View parent,View child){restyleGridCard(u,grid,child);}public void onChildViewRemoved(View parent,View child){}});
        for(int i=0;i<grid.getChildCount();i++)restyleGridCard(u,grid,grid.getChildAt(i));
        // The count shows the number after the last slash in the status text, or nothing when that
        // part is not all digits.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){public void onGlobalLayout(){
            String text=status.getText().toString();int slash=text.lastIndexOf('/');
            total.setText(slash<0?"":text.substring(slash+1).trim().matches("\\d+")?text.substring(slash+1).trim():"");}});
    }

    private static boolean isStyled(View card){return card.getTag(2129657864)!=null;}
    /**
     * Only LinearLayouts with an image child and a caption child are restyled. GridView children
     * need AbsListView.LayoutParams, so the card size from cardLp is copied into one. The image
     * height is the card height minus the 38-unit caption, and at least 1.
     */
    private static void restyleGridCard(final PrincePlayerKit u,final GridView grid,final View child){
        if(!(child instanceof LinearLayout)||((LinearLayout)child).getChildCount()<2)return;final LinearLayout card=(LinearLayout)child;
        card.setBackground(new PrincePlayerIntroArt.Wordmark(u.px(3)));card.setPadding(0,0,0,0);LinearLayout.LayoutParams cell=cardLp(u,true);card.setLayoutParams(new AbsListView.LayoutParams(cell.width,cell.height));
        View image=card.getChildAt(0),text=card.getChildAt(1);image.setLayoutParams(new LinearLayout.LayoutParams(-1,Math.max(1,cell.height-u.px(38))));
        if(image instanceof ImageView)((ImageView)image).setScaleType(ImageView.ScaleType.CENTER_CROP);if(text instanceof TextView){TextView label=(TextView)text;label.setBackgroundColor(0xb0000000);label.setTextColor(0xffffffff);label.setMinLines(2);label.setMaxLines(2);label.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);label.setTextSize(TypedValue.COMPLEX_UNIT_PX,u.px(14)*u.fs);label.setPadding(u.px(3),0,u.px(3),0);label.setLayoutParams(new LinearLayout.LayoutParams(-1,u.px(38)));}
        // Posted so the card has a grid position by then. The rating badge is added once per card
        // view, marked with tag 2129657864, and is skipped when stars returns a negative value.
        // Its width is ceil(rating) cells of 11 units each, so a rating of 3.5 gives 4 cells,
        // which is 44 units.
        grid.post(new Runnable(){public void run(){int position=grid.getPositionForView(child);if(position<0)return;Object item=grid.getItemAtPosition(position);if(!(item instanceof JSONObject))return;JSONObject vod=(JSONObject)item;if(isStyled(child))return;float rating=PrincePlayerIntroStars.stars(vod);if(rating<0)return;int star=u.px(11),cells=(int)Math.ceil(rating);PrincePlayerIntroStars.Overlay badge=new PrincePlayerIntroStars.Overlay(rating);badge.setBounds(u.px(4),u.px(3),u.px(4)+cells*star,u.px(3)+star);card.getOverlay().add(badge);card.setTag(2129657864,Boolean.TRUE);child.setContentDescription(vod.optString("name")+" "+rating+" / 5");}});
    }
}
