/*
 * Builds and runs a TV catalogue screen for one content kind: a header of action buttons, a
 * category list on the left, and a right pane. The right pane shows either three horizontal rows
 * (home mode) or a paged poster grid. Navigation state lives in fields: category, search query,
 * favourites flag, page offset and last focused tag. Each user action edits that state and calls
 * load, which clears the pane and asks the server, or the local favourites vault, for data. Every
 * asynchronous request captures a generation counter and drops its reply once a newer request has
 * started. The backdrop comes from customer backgrounds, kids art, configured images or a server
 * fetch, and a main-thread handler rotates pooled images while the root is attached.
 */
package com.selrivel.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers use root to place the screen, restoreFocus to move focus back into it, and back to
 * unwind filters before leaving.
 */
final class NetflixCatalogScreen {
    /**
     * Page size for grid requests; home mode also asks for PAGE recent and rated items and PAGE/3
     * = 10 popular items.
     */
    private static final int PAGE = 30;
    final FrameLayout root;
    private final MainActivity app;
    private final String kind;
    private final PackageOrdering packageOrdering;
    private final float scale;
    private final ImageView backdrop;
    private final View shade;
    private final TextView title;
    private final TextView subtitle;
    private final ScrollView leftScroll;
    private final LinearLayout categoryList;
    private final ScrollView rightScroll;
    private final LinearLayout content;
    private JSONArray categories = new JSONArray();
    /**
     * lastKey holds the tag of the last focused or clicked view, such as "cat:all" or "grid:3";
     * when it is empty, restoreFocus falls through to its default targets.
     */
    private String categoryId = "all", categoryName = "", query = "", lastKey = "";
    private boolean favourites;
    /**
     * generation guards item loads, backdropGeneration guards backdrop fetches and
     * categoryGeneration guards category fetches; each is bumped before a request and compared in
     * its callback. offset is the index of the first item on the current grid page.
     */
    private int offset, generation, backgroundIndex, backdropGeneration, categoryGeneration;
    private final Handler backgroundHandler = new Handler(Looper.getMainLooper());
    private JSONArray backgroundPool = new JSONArray();
    private CustomerBackgrounds customerBackgrounds;
    private boolean customerBackgroundFallback;
    /**
     * Target opacity for the backdrop; loadBackdrop sets it from settings and the fade animation
     * in applyBackdrop animates back to it.
     */
    private float backdropAlpha=.45f;
    private String backgroundAnimation = "kenburns";
    private Button playerChoice;
    /**
     * Shows the next pooled image, wrapping with modulo, and reschedules itself every 14 s unless
     * animation is "none". For example, a pool of 4 with backgroundIndex 6 shows index 2. It stops
     * when the screen is not current, not shown or has an empty pool, so a hidden screen stops
     * swapping images.
     */
    private final Runnable rotateBackground = new Runnable() {
        public void run() {
            if (!app.isCurrent(root) || !root.isShown() || backgroundPool.length() == 0) return;
            applyBackdrop(backgroundPool.optString(backgroundIndex++ % backgroundPool.length()));
            if (!backgroundAnimation.equals("none")) backgroundHandler.postDelayed(this, 14000);
        }
    };

    /**
     * Builds the whole view tree first, then starts the category, item and backdrop loads. Every
     * field the listeners touch is assigned before those calls at the end.
     */
    NetflixCatalogScreen(MainActivity app, String kind) {
        this.app = app;
        this.kind = kind;
        packageOrdering = new PackageOrdering(app, kind);
        // Layout sizes are written for a 1280 px wide screen; scale maps them to real pixels, so a
        // 1920 px screen gets scale 1.5.
        scale = app.getResources().getDisplayMetrics().widthPixels / 1280f;
        root = new FrameLayout(app);
        root.setLayoutDirection(app.strings.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Attaching restarts rotation when a pool exists. Detaching removes every pending handler
        // message and cancels any backdrop animation, so nothing runs while off screen.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) { if (backgroundPool.length()>0) backgroundHandler.post(rotateBackground); }
            public void onViewDetachedFromWindow(View view) { backgroundHandler.removeCallbacksAndMessages(null); backdrop.animate().cancel(); }
        });
        backdrop = new ImageView(app);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(.45f);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        shade = new View(app);
        int b=TvUi.BACKGROUND;
        // Darkens the backdrop with the theme background colour, going from alpha 170 at the top
        // to 235 at the bottom, so text stays readable over bright art.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{Color.argb(170,Color.red(b),Color.green(b),Color.blue(b)),Color.argb(235,Color.red(b),Color.green(b),Color.blue(b))}));
        root.addView(shade,new FrameLayout.LayoutParams(-1,-1));

        LinearLayout main=new LinearLayout(app);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(toScreenPx(24),toScreenPx(10),toScreenPx(24),toScreenPx(10));
        root.addView(main,new FrameLayout.LayoutParams(-1,-1));

        LinearLayout header=new LinearLayout(app);
        header.setGravity(Gravity.CENTER_VERTICAL);
        HomeArt.Crown crown=new HomeArt.Crown(app); header.addView(crown,new LinearLayout.LayoutParams(toScreenPx(30),toScreenPx(25)));
        TextView mark=text("PRINCE ULTRA",26,Color.WHITE,true); mark.setTextColor(HomeArt.RED);
        header.addView(mark,new LinearLayout.LayoutParams(0,-2,1));
        TvUi.add(header,TvUi.button(app,app.strings.text("search"),this::search));
        // Opens the package ordering editor on the current categories and rebuilds the list with
        // the new order. The tag lets findViewWithTag locate this button.
        Button order=TvUi.button(app,tr("ترتيب","Trier","Sort"),
                ()->packageOrdering.open(categories,this::buildCategories));
        order.setContentDescription(packageOrdering.label()); order.setTag("package-order");
        TvUi.add(header,order);
        // Toggling favourites resets paging to the first page before reloading.
        TvUi.add(header,TvUi.button(app,app.strings.text("favourites"),()->{favourites=!favourites;offset=0;load();}));
        TvUi.add(header,TvUi.button(app,app.strings.text("language"),app::language));
        TvUi.add(header,TvUi.button(app,app.strings.text("refresh"),()->app.refreshBrand(true)));
        TvUi.add(header,TvUi.button(app,app.strings.text("back"),app::openHome));
        LinearLayout titleBox=new LinearLayout(app); titleBox.setOrientation(LinearLayout.VERTICAL);
        // Without an active section, the title comes from HomeText, with kind "series" looked up
        // under the key "serie"; otherwise the menu section's title is used.
        String menuTitle=app.activeSection==null ? HomeText.t(app,kind.equals("series")?"serie":kind) : NativeMenu.title(app,app.activeSection);
        title=text(menuTitle,34,Color.WHITE,true);
        subtitle=text("",15,Color.argb(200,255,255,255),false);
        // Both branches resolve to the right edge: START under RTL and END under LTR.
        title.setGravity(app.strings.rtl()?Gravity.START:Gravity.END);
        subtitle.setGravity(app.strings.rtl()?Gravity.START:Gravity.END);
        titleBox.addView(title); titleBox.addView(subtitle); header.addView(titleBox,new LinearLayout.LayoutParams(toScreenPx(300),-2));
        main.addView(header,new LinearLayout.LayoutParams(-1,toScreenPx(76)));

        // Height 0 with weight 1 gives the body all the height left below the 76-unit header.
        LinearLayout body=new LinearLayout(app); main.addView(body,new LinearLayout.LayoutParams(-1,0,1));

        LinearLayout left=new LinearLayout(app); left.setOrientation(LinearLayout.VERTICAL);
        left.setClipChildren(false); left.setClipToPadding(false);
        GradientDrawable leftBg=new GradientDrawable(); leftBg.setColor(Color.argb(215,24,24,27)); leftBg.setCornerRadius(toScreenPx(16));
        left.setBackground(leftBg); TvUi.round(left,toScreenPx(20)); left.setPadding(toScreenPx(10),toScreenPx(12),toScreenPx(10),toScreenPx(12));
        // Choosing a player calls back to relabel this button with the new choice.
        left.addView(playerChoice=TvUi.button(app,NativePlayers.label(app,kind),
                ()->NativePlayers.choose(app,kind,()->playerChoice.setText(NativePlayers.label(app,kind)))),
                new LinearLayout.LayoutParams(-1,-2));
        left.addView(text(app.strings.text("categories"),17,Color.argb(190,255,255,255),true));
        leftScroll=new ScrollView(app); leftScroll.setVerticalScrollBarEnabled(false);
        // Clipping is off down the left column so focused category rows can draw their enlarged
        // focus frame past their own bounds.
        leftScroll.setFillViewport(false); leftScroll.setClipChildren(false); leftScroll.setClipToPadding(false);
        categoryList=new LinearLayout(app); categoryList.setOrientation(LinearLayout.VERTICAL);
        categoryList.setClipChildren(false); categoryList.setClipToPadding(false);
        categoryList.setPadding(toScreenPx(12),toScreenPx(6),toScreenPx(12),toScreenPx(16));
        leftScroll.addView(categoryList,new FrameLayout.LayoutParams(-1,-2));
        left.addView(leftScroll,new LinearLayout.LayoutParams(-1,0,1));
        body.setClipChildren(false); body.setClipToPadding(false);
        body.addView(left,new LinearLayout.LayoutParams(toScreenPx(250),-1));

        rightScroll=new ScrollView(app); rightScroll.setVerticalScrollBarEnabled(false); rightScroll.setClipChildren(true); rightScroll.setClipToPadding(false);
        content=new LinearLayout(app); content.setOrientation(LinearLayout.VERTICAL); content.setClipChildren(false); content.setClipToPadding(false);
        content.setLayoutDirection(app.strings.rtl()?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
        content.setPaddingRelative(toScreenPx(16),0,toScreenPx(8),toScreenPx(30));
        rightScroll.addView(content,new FrameLayout.LayoutParams(-1,-2));
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(0,-1,1); rp.setMarginStart(toScreenPx(14)); body.addView(rightScroll,rp);

        categoryList.setLayoutDirection(app.strings.rtl()?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
        // The list starts with only "All" until loadCategories replies. load runs in parallel and
        // shows home rows, because the starting state is category all, no query and no favourites.
        buildCategories(); loadCategories(); load();
        loadBackdrop(); PrincePlayerTheme.netflix(this);
    }

    /**
     * Converts design units to pixels, rounding half up and never going below 1; for example, 24
     * at scale 0.75 gives 18.
     */
    private int toScreenPx(int dp){ return Math.max(1,(int)(dp*scale+.5f)); }
    private TextView text(String value,int size,int color,boolean bold){TextView t=new TextView(app);t.setText(value);t.setTextColor(color);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,toScreenPx(size));t.setSingleLine(false);if(bold)t.setTypeface(null,Typeface.BOLD);t.setPadding(toScreenPx(8),toScreenPx(4),toScreenPx(8),toScreenPx(4));return t;}
    private String[]localeVariants(String arabic,String french,String english){return new String[]{arabic,french,english};}
    /**
     * Returns the arabic, french or english argument at position app.strings.index(): 0, 1 or 2 in
     * that order.
     */
    private String tr(String arabic,String french,String english){return localeVariants(arabic,french,english)[app.strings.index()];}

    /**
     * Chooses one backdrop source in priority order: customer backgrounds when enabled and not yet
     * failed, then kids art, then the brand's catalogBackgrounds settings for this kind. Each call
     * bumps backdropGeneration, so replies to earlier calls are ignored.
     */
    private void loadBackdrop() {
        final int request=++backdropGeneration;
        if(CustomerBackgroundPreferences.enabled(app)&&!customerBackgroundFallback){
            // Kids art is inserted at index 0, behind the backdrop and shade.
            if(NativeProfiles.kids(app))root.addView(KidsArt.create(app),0,
                    new FrameLayout.LayoutParams(-1,-1));
            if(customerBackgrounds==null){
                // The fallback callback marks customer backgrounds as failed, releases the binding
                // and reruns loadBackdrop. Because customerBackgroundFallback is now true, that
                // rerun skips this branch.
                customerBackgrounds=CustomerBackgrounds.bind(app,root,backdrop,kind,()->{
                    customerBackgroundFallback=true;
                    if(customerBackgrounds!=null)customerBackgrounds.release();customerBackgrounds=null;
                    loadBackdrop();
                });
            }
            shade.setVisibility(View.VISIBLE);
            return;
        }
        // Kids profiles without customer backgrounds get a solid background, kids art and a
        // cycling backdrop, and skip the brand settings entirely.
        if(NativeProfiles.kids(app)){
            root.setBackgroundColor(TvUi.BACKGROUND);
            root.addView(KidsArt.create(app),0,new FrameLayout.LayoutParams(-1,-1));
            KidsBackgroundCycle.bind(app,root,backdrop);
            return;
        }
        JSONObject appearance=app.brand.optJSONObject("catalogBackgrounds");
        JSONObject settings=appearance==null?null:appearance.optJSONObject(kind);
        // Mode and animation default to "auto" and "kenburns" when settings or their keys are
        // absent.
        String mode=settings==null?"auto":settings.optString("mode","auto");
        backgroundAnimation=settings==null?"kenburns":settings.optString("animation","kenburns");
        // Opacity is a percentage clamped to 0..80, so a setting of 95 gives alpha 0.80; a value
        // of 0 also hides the shade.
        int opacity=settings==null?45:Math.max(0,Math.min(80,settings.optInt("opacity",45)));
        backdropAlpha=opacity/100f;backdrop.setAlpha(backdropAlpha);
        root.setBackgroundColor(NativeListBackground.color(settings==null?"inherit":
                settings.optString("solidColor","inherit")));
        shade.setVisibility(mode.equals("off")||opacity==0?View.GONE:View.VISIBLE);
        // "off" clears the image and starts no rotation.
        if(mode.equals("off")){backdrop.setImageDrawable(null);return;}
        if(mode.equals("custom")){
            JSONArray images=settings.optJSONArray("images");
            // Custom mode rotates the configured image list; a missing or empty list leaves the
            // backdrop unchanged and still returns.
            if(images!=null&&images.length()>0)startBackgrounds(images);return;
        }
        // Movies in auto mode, and any kind in the remote mode, ask the server for a ready-made
        // image list to rotate.
        if(mode.equals("tmdb")||(mode.equals("auto")&&kind.equals("movie"))){
            app.get("?action=backgrounds&kind="+kind,new TvApi.Callback(){public void success(Object v){
                if(request!=backdropGeneration||!app.isCurrent(root))return;
                JSONArray images=((JSONObject)v).optJSONArray("images");
                if(images!=null&&images.length()>0){startBackgrounds(images);}
                }public void failure(String m){
                    // The long toast is shown only if this is still the latest backdrop request
                    // and the screen is still current.
                    if(request==backdropGeneration&&app.isCurrent(root))Toast.makeText(app,tr("تعذر جلب خلفيات TMDB؛ تحقق من المفتاح واعتماد إعدادات اللوحة ونشر الخادم.","Fonds TMDB indisponibles. Vérifiez la clé, l’approbation et la publication du serveur.","TMDB backgrounds unavailable. Check the key, panel approval and server publication."),Toast.LENGTH_LONG).show();}});
            return;
        }
        // All other cases fetch the 30 most recent items, pick one at random and request its
        // detail to find wide art.
        app.get("?action=items&kind="+kind+"&categoryId=all&q=&offset=0&limit=30&order=recent"+NativeMenu.query(app),new TvApi.Callback(){public void success(Object v){
            if(request!=backdropGeneration)return;
            JSONArray items=((JSONObject)v).optJSONArray("items");
            if(items==null||items.length()==0)return;
            // Math.random is below 1, so the cast gives an index from 0 to length-1.
            JSONObject pick=items.optJSONObject((int)(Math.random()*items.length()));
            if(pick==null)return;
            app.get("?action=detail&kind="+kind+"&id="+Uri.encode(pick.optString("id")),new TvApi.Callback(){public void success(Object d){
                if(request!=backdropGeneration)return;String art="";
                if(d instanceof JSONObject){JSONObject o=(JSONObject)d,i=o.optJSONObject("info");
                // Each key is tried in turn: first as a string on the detail object, then on its
                // info object, then as the first element of an array under that key in info, then
                // in the detail object. The first non-empty value wins, and clean makes the text
                // "null" count as empty.
                for(String k:new String[]{"backdrop","backdropUrl","backdrop_path","background","cover","fanart"}){art=clean(o.optString(k));if(art.isEmpty()&&i!=null)art=clean(i.optString(k));if(art.isEmpty()&&i!=null){JSONArray a=i.optJSONArray(k);if(a!=null&&a.length()>0)art=clean(a.optString(0));}if(art.isEmpty()){JSONArray a=o.optJSONArray(k);if(a!=null&&a.length()>0)art=clean(a.optString(0));}if(!art.isEmpty())break;}}
                // Falls back to the item's poster image when no art key matched or the detail
                // request fails.
                applyBackdrop(art.isEmpty()?pick.optString("image"):art);}public void failure(String m){if(request==backdropGeneration)applyBackdrop(pick.optString("image"));}});
            }public void failure(String m){}});
    }
    /**
     * optString gives the text "null" for JSON null values; this maps that text, and a null
     * reference, to empty.
     */
    private String clean(String value){return value==null||value.equals("null")?"":value;}
    /**
     * Starts at a random index so each visit opens on a different image. It removes any pending
     * rotation before posting, so only one rotation loop is scheduled.
     */
    private void startBackgrounds(JSONArray images){backgroundPool=images;backgroundIndex=(int)(Math.random()*images.length());backgroundHandler.removeCallbacks(rotateBackground);backgroundHandler.post(rotateBackground);}
    /**
     * Width is 175 units times a scale clamped to 0.75..2 from the posterScale percentage; kids
     * profiles use a per-kind cardScale instead. For example, posterScale 150 gives round(262.5) =
     * 263.
     */
    private int posterWidth(){JSONObject appearance=app.brand.optJSONObject("catalogBackgrounds");JSONObject settings=appearance==null?null:appearance.optJSONObject(kind);float scale=Math.max(.75f,Math.min(2f,(settings==null?100:settings.optInt("posterScale",100))/100f));if(NativeProfiles.kids(app)){JSONObject kids=NativeProfiles.config(app).optJSONObject("kids");scale=Math.max(.75f,Math.min(2f,(kids==null?100:kids.optJSONObject("cardScale")==null?100:kids.optJSONObject("cardScale").optInt(kind,100))/100f));}return Math.round(175*scale);}
    /**
     * Height keeps the 175:250 poster ratio, e.g. width 263 gives round(375.7) = 376. The backdrop
     * is reset to scale 1 before each image; fade animates from 0 back to the configured alpha, and
     * kenburns or zoom grows to 1.12 over 14 s.
     */
    private int posterHeight(){return Math.round(posterWidth()*250f/175f);}private void applyBackdrop(String raw){if(clean(raw).isEmpty())return;backdrop.animate().cancel();backdrop.setScaleX(1);backdrop.setScaleY(1);if(backgroundAnimation.equals("fade")){backdrop.setAlpha(0);backdrop.animate().alpha(backdropAlpha).setDuration(1800).start();}else if(backgroundAnimation.equals("kenburns")||backgroundAnimation.equals("zoom"))backdrop.animate().scaleX(1.12f).scaleY(1.12f).setDuration(14000).start();app.images.loadBackground(backdrop,app.api.absolute(raw));}

    /**
     * Rebuilds the list from scratch, with "All" first and then the categories in package order.
     * It is called after any change to the selection, the order or the category data, so the
     * highlight stays current.
     */
    private void buildCategories(){
        categoryList.removeAllViews();
        addCategory("all",app.strings.text("all"));
        JSONArray ordered=packageOrdering.apply(categories);
        for(int i=0;i<ordered.length();i++){
            JSONObject c=ordered.optJSONObject(i);
            if(c!=null)addCategory(c.optString("id"),c.optString("name"));
        }
    }
    private void addCategory(String id,String name){
        // While favourites are shown, no row is marked active.
        boolean active=!favourites&&categoryId.equals(id);
        HomeArt.Focus row=new HomeArt.Focus(app,toScreenPx(10),Math.max(2,toScreenPx(3)));
        NativeFocus.apply(app,row,"live");
        LinearLayout body=new LinearLayout(app);body.setGravity(Gravity.CENTER_VERTICAL);
        View accent=new View(app);accent.setBackgroundColor(active?HomeArt.RED:Color.TRANSPARENT);
        body.addView(accent,new LinearLayout.LayoutParams(toScreenPx(5),toScreenPx(30)));
        TextView lab=text(name,20,active?HomeArt.RED:Color.argb(210,255,255,255),active);
        // A single ellipsized line keeps long names from changing the row height.
        lab.setSingleLine(true);lab.setEllipsize(TextUtils.TruncateAt.END);
        lab.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);body.addView(lab,new LinearLayout.LayoutParams(0,-2,1));
        row.addView(body,new FrameLayout.LayoutParams(-1,toScreenPx(46)));
        if(active){
            GradientDrawable selected=new GradientDrawable();selected.setColor(Color.argb(60,255,255,255));
            selected.setCornerRadius(toScreenPx(10));row.setBackground(selected);
        }
        // restoreFocus and lastKey look rows up by this "cat:"+id tag.
        row.setTag("cat:"+id);
        // The "All" row cannot be reordered; every other row opens the order editor on a long
        // press or the menu key.
        if(!id.equals("all")){
            row.setOnLongClickListener(v->{packageOrdering.edit(categories,id,this::buildCategories);return true;});
            row.setOnKeyListener((v,key,event)->{
                if(event.getAction()==KeyEvent.ACTION_DOWN&&key==KeyEvent.KEYCODE_MENU){
                    packageOrdering.edit(categories,id,this::buildCategories);return true;
                }
                return false;
            });
        }
        // Records the focused row so a rebuild can return focus to it.
        row.setOnFocusChangeListener((v,focus)->{if(focus)lastKey="cat:"+id;});
        row.setOnClickListener(v->{
            // Clicking leaves favourites, keeps the search query and returns to the first page;
            // "All" stores an empty name so the subtitle shows no category. The rebuild replaces
            // the focused row, so restoreFocus finds the new row with the same tag.
            favourites=false;categoryId=id;categoryName=id.equals("all")?"":name;offset=0;
            lastKey="cat:"+id;buildCategories();load();restoreFocus();
        });
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2);
        params.topMargin=toScreenPx(5);params.bottomMargin=toScreenPx(5);
        categoryList.addView(row,params);
    }

    /**
     * Replies older than the latest request are ignored, and so are non-array replies. On failure
     * the list is rebuilt from the current categories, followed by the error text and a retry
     * button.
     */
    private void loadCategories(){final int request=++categoryGeneration;app.get("?action=categories&kind="+kind+NativeMenu.query(app),new TvApi.Callback(){public void success(Object value){if(request!=categoryGeneration||!(value instanceof JSONArray))return;categories=(JSONArray)value;buildCategories();}public void failure(String message){if(request!=categoryGeneration)return;buildCategories();categoryList.addView(text(app.strings.text(message),15,Color.LTGRAY,false));categoryList.addView(TvUi.button(app,app.strings.text("retry"),()->loadCategories()));}});}
    /**
     * A new query restarts at the first page.
     */
    private void search(){NativeSearch.show(app,query,value->{query=value;offset=0;load();});}
    private boolean homeMode(){return !favourites&&query.isEmpty()&&categoryId.equals("all");}
    /**
     * Bumps generation, clears the pane and shows a loading label. Favourites are filtered locally
     * by case-insensitive name substring, so an empty query keeps every item. Home mode hands off
     * to loadHome; any other state fetches one page.
     */
    private void load(){
        final int request=++generation; content.removeAllViews();
        String name=favourites?app.strings.text("favourites"):categoryName;
        // Joins the name and query with " · ": category Drama and query "love" give "Drama ·
        // love", while a query with no name shows the query alone.
        subtitle.setText(query.isEmpty()?name:(name.isEmpty()?"":name+" · ")+query);
        content.addView(text(app.strings.text("loading"),18,Color.WHITE,false));
        if(favourites){
            JSONArray source=app.vault.favourites(kind),filtered=new JSONArray();String needle=query.toLowerCase(Locale.ROOT);
            for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i);if(item!=null&&item.optString("name").toLowerCase(Locale.ROOT).contains(needle))filtered.put(item);}
            // All favourite matches are shown as a single page, and nextOffset -1 hides the Next
            // button.
            content.removeAllViews();renderGrid(filtered,filtered.length(),-1);return;
        }
        if(homeMode()){loadHome(request);return;}
        app.getLatest("vod-package-list","?action=items&kind="+kind+"&categoryId="+Uri.encode(categoryId)+"&q="+Uri.encode(query)+
                    "&offset="+offset+"&limit="+PAGE+"&order=recent"+NativeMenu.query(app),new TvApi.Callback(){
                // A missing items array renders as empty, and a null or absent nextOffset becomes
                // -1, which hides Next.
                public void success(Object value){if(request!=generation)return;JSONObject page=(JSONObject)value;content.removeAllViews();renderGrid(page.optJSONArray("items")==null?new JSONArray():page.optJSONArray("items"),page.optInt("total"),page.isNull("nextOffset")?-1:page.optInt("nextOffset",-1));}
                public void failure(String message){if(request==generation)showError(message);}});
    }
    /**
     * Retry reloads both categories and items, and takes focus so the remote can press it straight
     * away.
     */
    private void showError(String message){content.removeAllViews();content.addView(text(app.strings.text(message),18,Color.WHITE,false));Button retry=TvUi.button(app,app.strings.text("retry"),()->{loadCategories();load();});content.addView(retry);retry.requestFocus();}

    /**
     * Fires three requests at once and redraws the pane after each reply through finished, so rows
     * fill in as data arrives. One-element arrays let the callbacks store their results. Nothing
     * is drawn until the recent items arrive; a failure there shows the error screen, while the
     * other failures only affect their own row.
     */
    private void loadHome(final int request){
        final JSONArray[] popular={null},recent={null},rated={null};final String[] error={null},popularError={null};final boolean[] initialDone={false};
        Runnable finished=()->{
            if(request!=generation)return;
            if(recent[0]==null){if(error[0]!=null)showError(error[0]);return;}
            // Focus moves only on the first draw or when it is already inside the pane, so later
            // redraws do not pull focus away from the header or categories.
            boolean focusedContent=!initialDone[0]||content.hasFocus();content.removeAllViews();
            // The popular row shows loading until its reply arrives, "no watch history" after an
            // empty success, and the translated error after a failure.
            addRow("pop",tr("الأكثر مشاهدة","Les plus regardés","Most watched"),popular[0],popular[0]==null?app.strings.text("loading"):
                    popularError[0]==null?tr("لا يوجد سجل مشاهدة كافٍ بعد","Pas encore d’historique de visionnage","No watch history yet"):app.strings.text(popularError[0]));
            if(popularError[0]!=null)content.addView(TvUi.button(app,app.strings.text("retry"),this::load));
            addRow("new",tr("أضيف حديثًا","Ajouts récents","Recently added"),recent[0],app.strings.text("empty"));
            addRow("rated",tr("الأعلى تقييمًا","Les mieux notés","Top rated"),rated[0],rated[0]==null?app.strings.text("loading"):app.strings.text("empty"));
            initialDone[0]=true;if(focusedContent)restoreFocus();
        };
        // Popular items are kept only when they have no kind field or their kind matches this
        // screen.
        app.get("?action=popular&kind="+kind+"&limit="+PAGE/3,new TvApi.Callback(){public void success(Object value){
            JSONArray raw=value instanceof JSONObject?((JSONObject)value).optJSONArray("items"):null,filtered=new JSONArray();
            if(raw!=null)for(int i=0;i<raw.length();i++){JSONObject item=raw.optJSONObject(i);if(item!=null&&(!item.has("kind")||item.optString("kind").equals(kind)))filtered.put(item);}
            popular[0]=filtered;finished.run();
        }public void failure(String message){popularError[0]=message;popular[0]=new JSONArray();finished.run();}});
        app.get("?action=items&kind="+kind+"&categoryId=all&q=&offset=0&limit="+PAGE+"&order=recent"+NativeMenu.query(app),new TvApi.Callback(){public void success(Object value){JSONArray items=((JSONObject)value).optJSONArray("items");recent[0]=items==null?new JSONArray():items;finished.run();}public void failure(String message){error[0]=message;finished.run();}});
        // A failed rated request becomes an empty row rather than an error screen.
        app.get("?action=items&kind="+kind+"&categoryId=all&limit="+PAGE+"&order=rating"+NativeMenu.query(app),new TvApi.Callback(){public void success(Object value){rated[0]=((JSONObject)value).optJSONArray("items");finished.run();}public void failure(String message){rated[0]=new JSONArray();finished.run();}});
    }
    /**
     * Cards are tagged prefix:index, such as "new:0", which restoreFocus uses as a fallback. The
     * rail padding comes from the focus zoom so enlarged cards are not cut off, and a null or
     * empty list shows the empty text instead of a rail.
     */
    private void addRow(String prefix,String rowTitle,JSONArray items,String empty){
        content.addView(text(rowTitle,24,Color.WHITE,true));
        if(items==null||items.length()==0){content.addView(text(empty,17,Color.argb(190,255,255,255),false));return;}
        HorizontalScrollView row=new TvViewportRail(app);row.setHorizontalScrollBarEnabled(false);
        float enlarged=NativeFocus.zoom(app,"live");
        int vertical=TvRailGeometry.focusInset(toScreenPx(posterHeight()),enlarged,
                Math.max(2,toScreenPx(4)))+toScreenPx(4);
        int horizontal=TvRailGeometry.focusInset(toScreenPx(posterWidth()),enlarged,
                Math.max(2,toScreenPx(4)))+toScreenPx(4);
        row.setClipChildren(false);row.setClipToPadding(false);
        row.setPadding(horizontal,vertical,horizontal,vertical);
        LinearLayout line=new LinearLayout(app);line.setClipChildren(false);
        // Each card gets the poster size plus a 14-unit end margin; null entries are skipped.
        for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(toScreenPx(posterWidth()),toScreenPx(posterHeight()));p.setMarginEnd(toScreenPx(14));line.addView(card(prefix+":"+i,item),p);}
        row.addView(line);content.addView(row,new LinearLayout.LayoutParams(-1,-2));
    }
    /**
     * Header text shows the item range: offset 30 with 30 items and total 95 gives "31 – 60 / 95".
     */
    private void renderGrid(JSONArray items,int total,int nextOffset){
        PrincePlayerTheme.beforeGrid(this,items);
        if(items.length()==0){content.addView(text(app.strings.text("empty"),20,Color.WHITE,false));PrincePlayerTheme.afterGrid(this);return;}
        content.addView(text((offset+1)+" – "+(offset+items.length())+" / "+total,16,Color.argb(190,255,255,255),false));
        int cardWidth=toScreenPx(posterWidth()),cardHeight=toScreenPx(posterHeight());
        float zoom=NativeFocus.zoom(app,"live")-1;
        // Reserve room on each side so a zoomed, focused poster is not clipped.
        int inset=(int)Math.ceil(cardWidth*zoom/2)+toScreenPx(6);
        int verticalInset=(int)Math.ceil(cardHeight*zoom/2)+toScreenPx(6);
        // Before the first layout the scroll width is 0, so the screen width minus 300 units is
        // used as an estimate.
        int width=rightScroll.getWidth()>0?rightScroll.getWidth():app.getResources().getDisplayMetrics().widthPixels-toScreenPx(300);
        // Columns are the cards, each with its spacing, that fit after padding and both insets. At
        // scale 1 with zoom 1.1, width 1000 gives inset 15 and available 1000-24-30 = 946, so
        // 946/189 = 5 columns.
        int available=width-content.getPaddingLeft()-content.getPaddingRight()-inset*2,
            spacing=toScreenPx(14),
            columns=Math.max(1,available/(cardWidth+spacing));
        LinearLayout line=null;
        for(int i=0;i<items.length();i++){
            JSONObject item=items.optJSONObject(i);if(item==null)continue;
            // A new padded row starts whenever i reaches a multiple of columns; its insets leave
            // room for a zoomed card.
            if(i%columns==0){line=new LinearLayout(app);line.setClipChildren(false);line.setClipToPadding(false);line.setPadding(inset,verticalInset,inset,verticalInset);content.addView(line,new LinearLayout.LayoutParams(-1,-2));}
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(toScreenPx(posterWidth()),toScreenPx(posterHeight()));
            p.setMarginEnd(toScreenPx(14));line.addView(card("grid:"+i,item),p);
        }
        LinearLayout controls=new LinearLayout(app);
        // Previous steps back one page but not below 0, and Next jumps to the offset the server
        // gave. Both clear lastKey so focus lands on the first card, and both scroll the pane to
        // the top.
        if(offset>0)TvUi.add(controls,TvUi.button(app,app.strings.text("previous"),()->{offset=Math.max(0,offset-PAGE);lastKey="";load();rightScroll.scrollTo(0,0);}));
        if(nextOffset>=0)TvUi.add(controls,TvUi.button(app,app.strings.text("next"),()->{offset=nextOffset;lastKey="";load();rightScroll.scrollTo(0,0);}));
        content.addView(controls);restoreFocus();PrincePlayerTheme.afterGrid(this);
    }
    /**
     * Builds one focusable poster with artwork, a bottom gradient and the name, prefixed with "* "
     * for favourites. An empty or "null" image sends an empty URL to loadArtwork together with the
     * item name and kind.
     */
    private View card(String key,JSONObject item){HomeArt.Focus focus=new HomeArt.Focus(app,toScreenPx(10),Math.max(2,toScreenPx(4)));NativeFocus.apply(app,focus,"live");GradientDrawable background=new GradientDrawable();background.setColor(Color.rgb(30,30,34));background.setCornerRadius(toScreenPx(10));focus.setBackground(background);ImageView image=new ImageView(app);image.setScaleType(ImageView.ScaleType.CENTER_CROP);focus.addView(image,new FrameLayout.LayoutParams(-1,-1));String raw=item.optString("image");app.images.loadArtwork(image,raw.isEmpty()||raw.equals("null")?"":app.api.absolute(raw),item.optString("name"),kind);View shade=new View(app);int base=TvUi.BACKGROUND;shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{Color.TRANSPARENT,Color.argb(235,Color.red(base),Color.green(base),Color.blue(base))}));FrameLayout.LayoutParams shadeParams=new FrameLayout.LayoutParams(-1,toScreenPx(90));shadeParams.gravity=Gravity.BOTTOM;focus.addView(shade,shadeParams);TextView label=text((app.vault.isFavourite(kind,item.optString("id"))?"* ":"")+item.optString("name"),16,Color.WHITE,true);label.setMaxLines(2);label.setEllipsize(TextUtils.TruncateAt.END);label.setGravity(Gravity.CENTER);FrameLayout.LayoutParams labelParams=new FrameLayout.LayoutParams(-1,-2);labelParams.gravity=Gravity.BOTTOM;focus.addView(label,labelParams);focus.setContentDescription(item.optString("name"));
        focus.setTag(key);focus.setOnFocusChangeListener((v,f)->{if(f)lastKey=key;});
        focus.setOnClickListener(v->{lastKey=key;app.openItem(kind,item);});
        // Long press toggles the favourite and toasts the new state. In favourites view it reloads
        // so a removed item drops out; otherwise it only updates the star on this card.
        focus.setOnLongClickListener(v->{app.vault.toggle(kind,item);Toast.makeText(app,app.strings.text(app.vault.isFavourite(kind,item.optString("id"))?"addFavourite":"removeFavourite"),Toast.LENGTH_SHORT).show();if(favourites)load();else label.setText((app.vault.isFavourite(kind,item.optString("id"))?"* ":"")+item.optString("name"));return true;});
        return focus;}
    /**
     * Posted so it runs after the current rebuild has finished. It tries lastKey, then the first
     * popular, recent and grid cards, then the current category row, and the first tag found takes
     * focus.
     */
    void restoreFocus(){root.post(()->{View target=lastKey.isEmpty()?null:root.findViewWithTag(lastKey);if(target==null)target=root.findViewWithTag("pop:0");if(target==null)target=root.findViewWithTag("new:0");if(target==null)target=root.findViewWithTag("grid:0");if(target==null)target=root.findViewWithTag("cat:"+categoryId);if(target!=null)target.requestFocus();});}
    /**
     * Back first clears any query, favourites or category, returning to home state and true to
     * consume the key; only from home state does it return false.
     */
    boolean back(){if(query.isEmpty()&&!favourites&&categoryId.equals("all"))return false;query="";favourites=false;categoryId="all";categoryName="";offset=0;lastKey="";buildCategories();load();return true;}
}
