/*
 * Replaces the host's home screen with a themed layout when the "intro" theme is in use. home()
 * reads the host's root, side menu, hero and list views by reflection, rebuilds the navigation
 * list from NativeMenu sections, and adds Netflix, relax, kids and exit entries. It then hides the
 * native views and places a stage holding a round-icon nav strip, shelves of latest movies and
 * series, an expiry label and a clock. Each nav icon forwards clicks to the original view it
 * wraps, and NavFocus restyles the icon when that view gains focus. Shelves are rebuilt on a
 * main-thread Handler only when the movie or series list text changes, polling every 500 ms while
 * either list is empty and every 1500 ms otherwise. The reflective helpers get, call and scall
 * return null when no member matches or every attempt throws.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import com.selrivel.app.PrincePlayerUi.PrincePlayerKit;
import com.selrivel.app.PrincePlayerUi.PrincePlayerStage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the Intro theme's home screen on top of the native home views. */
public final class PrincePlayerIntro {
    /**
     * Tag key that marks views with Boolean.TRUE; the expiry, clock, nav captions, shelf headers,
     * empty message and tile titles all carry it.
     */
    private static final int KEEP=2129657858;
    private static final int RIM=0xfff39a1e;
    static final int[] PALETTE={-16449528,-15398110,-812514,-1,-12903592};
    private PrincePlayerIntro(){}
    /**
     * True only when PrincePlayerTheme reports "intro" for this activity; equals is called on the
     * literal, so a null theme gives false.
     */
    static boolean active(Activity a){return"intro".equals(PrincePlayerTheme.theme(a));}
    /**
     * Walks from the runtime class up through each superclass, so a private field declared in a
     * parent is still found. The first class that declares the name wins, and any lookup or access
     * error moves on to the next superclass, ending with null.
     */
    static Object get(Object o,String n){if(o==null)return null;for(Class<?>c=o.getClass();c!=null;c=c.getSuperclass())try{Field f=c.getDeclaredField(n);f.setAccessible(true);return f.get(o);}catch(Exception ignored){}return null;}
    /**
     * Matches only by name and argument count, not parameter types, so with overloads of equal
     * arity the first declared one that invokes without error is used. An exception thrown inside
     * the method is caught and the search continues. A void method also yields null.
     */
    static Object call(Object o,String n,Object...args){if(o==null)return null;for(Class<?>c=o.getClass();c!=null;c=c.getSuperclass())for(Method m:c.getDeclaredMethods())if(m.getName().equals(n)&&m.getParameterTypes().length==args.length)try{m.setAccessible(true);return m.invoke(o,args);}catch(Exception ignored){}return null;}
    /**
     * Static variant: loads the class by name and invokes a matching method with a null receiver.
     * A missing class or no working match gives null, so callers test results with
     * Boolean.TRUE.equals or instanceof instead of casting.
     */
    static Object scall(String c,String n,Object...args){try{for(Method m:Class.forName(c).getDeclaredMethods())if(m.getName().equals(n)&&m.getParameterTypes().length==args.length)try{m.setAccessible(true);return m.invoke(null,args);}catch(Exception ignored){}}catch(Exception ignored){}return null;}

    /**
     * Depth-first search for the first TextView with non-blank text, returned trimmed. If the
     * subtree has none, this view's own content description is used, or "" when that is null.
     * Example: a group holding an icon and a TextView "  Live " yields "Live".
     */
    static String label(View v){if(v instanceof TextView){CharSequence t=((TextView)v).getText();if(t!=null&&t.toString().trim().length()>0)return t.toString().trim();}if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++){String s=label(g.getChildAt(i));if(!s.isEmpty())return s;}}CharSequence cd=v.getContentDescription();return cd==null?"":cd.toString();}
    /**
     * Returns v itself or its first focusable descendant in pre-order, or null when there is none.
     */
    static View firstFocusable(View v){if(v.isFocusable())return v;if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++){View r=firstFocusable(g.getChildAt(i));if(r!=null)return r;}}return null;}
    /**
     * Removes v only when its parent is a ViewGroup; a view with no parent is left as is.
     */
    static void detach(View v){if(v.getParent()instanceof ViewGroup)((ViewGroup)v.getParent()).removeView(v);}

    /**
     * Known section types map to themselves for icons and tags; every other type, "link" included,
     * becomes "link".
     */
    private static String keyFor(String t){switch(t){case"netflix":case"shahid":case"movie":case"series":case"live":case"youtube":case"kids":case"trends":case"topmovies":case"topseries":case"sports":case"matches":case"settings":return t;default:return"link";}}
    /**
     * Fixed upper-case captions for a few types; any other type keeps the caption f, e.g.
     * "netflix" with f "Netflix" stays "Netflix".
     */
    private static String caption(String t,String f){switch(t){case"movie":return"MOVIES";case"series":return"SERIES";case"live":return"LIVE";case"sports":return"SPORTS";case"matches":return"MATCHES";case"youtube":return"YOUTUBE";case"settings":return"SETTINGS";default:return f;}}

    /**
     * Sets the dialog palette before building, so it holds even if the build fails. Any Throwable
     * from the build, including the contract exceptions below, goes to PrincePlayerTheme.failure
     * instead of propagating.
     */
    public static void home(Activity a,Object host,int[]palette,String mono,float scale){
        PrincePlayerDialogs.setPalette(palette, mono);
        try{homeImpl(a,host,palette,mono,scale);}catch(Throwable e){PrincePlayerTheme.failure(a,e);}
    }
    private static void homeImpl(final Activity a,final Object host,int[]palette,String mono,float scale){
        // The host must expose "root" and "side"; hero, heroScrim and scroll are optional and are
        // only hidden when present. A field of the wrong type throws ClassCastException, which
        // home() also catches.
        FrameLayout root=(FrameLayout)get(host,"root");LinearLayout side=(LinearLayout)get(host,"side");if(root==null||side==null)throw new IllegalStateException("intro home contract");View hero=(View)get(host,"hero"),scrim=(View)get(host,"heroScrim"),list=(View)get(host,"scroll");
        // Rebuilds the sections the native side menu shows, so that side child i maps to
        // active.get(i) and the one extra child is settings. Disabled sections are skipped, and
        // kids mode keeps only live, movie, series and youtube. youtube and link are always kept;
        // other types are dropped only when brand "sections" sets their key false, with sports and
        // matches governed by "live". Example: sections movie, sports, link with {"live":false}
        // give active movie, link, so side must hold three children.
        Object po=scall("com.selrivel.app.NativeMenu","sections",a);if(!(po instanceof JSONArray))throw new IllegalStateException("NativeMenu.sections unavailable");JSONArray sections=(JSONArray)po;Object bo=get(a,"brand");JSONObject sec=(bo instanceof JSONObject?(JSONObject)bo:new JSONObject()).optJSONObject("sections");boolean kids=Boolean.TRUE.equals(scall("com.selrivel.app.NativeProfiles","kids",a));List<JSONObject>active=new ArrayList<>();for(int i=0;i<sections.length();i++){JSONObject s=sections.optJSONObject(i);if(s==null||!s.optBoolean("enabled",true))continue;String t=s.optString("type");if(kids&&!t.equals("live")&&!t.equals("movie")&&!t.equals("series")&&!t.equals("youtube"))continue;if(t.equals("youtube")||t.equals("link") ||sec==null||sec.optBoolean(t.equals("sports")||t.equals("matches")?"live":t,true))active.add(s);}if(side.getChildCount()!=active.size()+1)throw new IllegalStateException("home menu mismatch");
        // Captures the native side children before side is cleared below. first is the first
        // focusable view inside a LinearLayout child of root other than side and list; it is later
        // passed to hideHomeBrand.
        final PrincePlayerKit k=new PrincePlayerKit(a,palette,mono,scale);List<View>nav=new ArrayList<>();for(int i=0;i<side.getChildCount();i++)nav.add(side.getChildAt(i));View first=null;for(int i=0;i<root.getChildCount();i++){View c=root.getChildAt(i);if(c instanceof LinearLayout&&c!=side&&c!=list&&c.getParent()==root){View f=firstFocusable(c);if(f!=null){first=f;break;}}}
        // Builds captions and keys in step with nav: the last child is settings, and every other
        // child takes its type from active. An empty label falls back to the section's name, then
        // to the type. Example: a "movie" item labelled "Films" gets "MOVIES" and key "movie"; an
        // unknown "radio" item with no label and name "Radio" gets "Radio" and key "link".
        List<String>labels=new ArrayList<>(),types=new ArrayList<>();for(int i=0;i<nav.size();i++){boolean settings=i==nav.size()-1;String type=settings?"settings":active.get(i).optString("type");String text=label(nav.get(i));if(text.isEmpty()&&!settings)text=active.get(i).optString("name",type);labels.add(caption(type,text.isEmpty()?type:text));types.add(keyFor(type));}
        // Outside kids mode, a NETFLIX entry goes just before settings. It reuses the first button
        // in the host's content grid labelled "Netflix TV", ignoring case, or else a new
        // unattached Button that launches PrincePlayerIntroNetflix. nav, labels and types receive
        // inserts at the same index, so they stay aligned.
        List<View>dynamic=new ArrayList<>();Object grid=get(host,"content");if(grid instanceof ViewGroup)netflixButtons((ViewGroup)grid,dynamic);if(!kids){View real=dynamic.isEmpty()?null:dynamic.get(0);if(real==null){real=new Button(a);real.setOnClickListener(new View.OnClickListener(){public void onClick(View v){PrincePlayerIntroNetflix.launch(a);}});}nav.add(nav.size()-1,real);labels.add(labels.size()-1,"NETFLIX");types.add(types.size()-1,"netflix");}
        // Inserted before the current last item, which is settings; Math.max guards an empty list.
        if(PrincePlayerThemeProfiles.relaxEnabled(a)){Button relax=new Button(a);relax.setOnClickListener(v->PrincePlayerThemeProfiles.openRelax(a));int index=Math.max(0,nav.size()-1);nav.add(index,relax);labels.add(index,"RELEX");types.add(index,"relax");}
        // movies is the nav view at the movie section's index. This holds because every entry
        // inserted so far sits after all section views. KIDS opens movies in kids mode and
        // switches profile mode otherwise. It is placed right after series, or before the last
        // item when there is no series. Example: active movie, series, live gives index 2, between
        // series and live.
        final View movies=indexOfType(active,"movie")>=0&&indexOfType(active,"movie")<nav.size()?nav.get(indexOfType(active,"movie")):null;boolean canSwitch=Boolean.TRUE.equals(scall("com.selrivel.app.NativeProfiles","canSwitch",a));if(kids&&movies!=null||!kids&&canSwitch){Button profile=new Button(a);profile.setOnClickListener(new View.OnClickListener(){public void onClick(View v){if(kids){if(movies!=null)movies.performClick();}else scall("com.selrivel.app.NativeProfiles","switchMode",a);}});int index=indexOfType(active,"series")>=0?indexOfType(active,"series")+1:nav.size()-1;nav.add(index,profile);labels.add(index,"KIDS");types.add(index,"kids");}
        // The click re-reads the kids flag, so a tap after kids mode has already ended does
        // nothing.
        if(kids&&canSwitch){Button exit=new Button(a);exit.setTag("intro-exit-kids");exit.setContentDescription(PrincePlayerLanguage.t(a,"Quitter Kids"));exit.setOnClickListener(v->{if(Boolean.TRUE.equals(scall("com.selrivel.app.NativeProfiles","kids",a)))scall("com.selrivel.app.NativeProfiles","switchMode",a);});int index=Math.max(0,nav.size()-1);nav.add(index,exit);labels.add(index,"Quitter Kids");types.add(index,"quit");}
        // These views are hidden, not removed, so they stay in the hierarchy.
        if(scrim!=null)scrim.setVisibility(View.GONE);if(list!=null)list.setVisibility(View.GONE);if(hero!=null)hero.setVisibility(View.GONE);
        // side is made to fill root; if it was inside another container, it moves into root and
        // that container is hidden. Clearing side detaches the native menu views, but nav still
        // holds them as click and focus targets for the new items.
        if(side.getParent()!=root&&side.getParent()instanceof ViewGroup){ViewGroup parent=(ViewGroup)side.getParent();parent.removeView(side);root.addView(side,new FrameLayout.LayoutParams(-1,-1));parent.setVisibility(View.GONE);}else side.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));side.removeAllViews();side.setPadding(0,0,0,0);side.setGravity(Gravity.TOP|Gravity.START);
        // The stage fills side, and the layout is placed on it at 0,0,1024,454. Nav items are
        // k.px(76) wide and follow the language's RTL setting. The expiry text falls back to a
        // fixed message when SubscriptionExpiry gives null or empty. The shelf loop that follows
        // counts only the runs made while shelves are detached and stops on the fourth; detaching
        // also removes its pending callback.
        PrincePlayerStage stage=new PrincePlayerStage(a);PrincePlayerHomeBackdrop.attach(a,host,stage);side.addView(stage,new LinearLayout.LayoutParams(-1,-1)); LinearLayout shelves=new LinearLayout(a);shelves.setOrientation(LinearLayout.VERTICAL);shelves.setClipChildren(false);shelves.setClipToPadding(false);ScrollView shelfScroll=new ScrollView(a);shelfScroll.setVerticalScrollBarEnabled(false);shelfScroll.addView(shelves,new FrameLayout.LayoutParams(-1,-2));LinearLayout navStrip=new LinearLayout(a);navStrip.setGravity(Gravity.CENTER);navStrip.setLayoutDirection(PrincePlayerLanguage.rtl(a)?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);navStrip.setPadding(k.px(16),k.px(16),k.px(16),0);navStrip.setClipChildren(false);navStrip.setClipToPadding(false);for(int i=0;i<nav.size();i++)navStrip.addView(navItem(k,labels.get(i),types.get(i),nav.get(i)),new LinearLayout.LayoutParams(k.px(76),-2));HorizontalScrollView navScroll=new HorizontalScrollView(a);navScroll.setHorizontalScrollBarEnabled(false);navScroll.setFillViewport(true);navScroll.setClipChildren(false);navScroll.setClipToPadding(false);navScroll.addView(navStrip,new FrameLayout.LayoutParams(-1,-1));Object date=scall("com.selrivel.app.SubscriptionExpiry","label",a); TextView expiry=k.tv(date==null||date.toString().isEmpty()?"Account expiry: unavailable":date.toString(),10,false,0xffd7ddea);expiry.setGravity(Gravity.CENTER);expiry.setTag(KEEP,Boolean.TRUE);
        // Shelves are refreshed periodically until the host's data settles; stale api or profile clears them.
        TextClock clock=PrincePlayerLanguage.clock(a);clock.setGravity(Gravity.CENTER);clock.setTextColor(0xffd7ddea);clock.setTextSize(TypedValue.COMPLEX_UNIT_PX,k.px(11)*scale);clock.setTag(KEEP,Boolean.TRUE);clock.setFocusable(false);stage.add(new PrincePlayerIntroHomeLayout(a,shelfScroll,navScroll,expiry,clock,k.s,k.fs),0,0,1024,454);if(first!=null)PrincePlayerUi.hideHomeBrand(root,first);final Handler loops=new Handler(Looper.getMainLooper());final Object initialApi=get(a,"api");final boolean initialKids=Boolean.TRUE.equals(scall("com.selrivel.app.NativeProfiles","kids",a));final String[]lastShelf={""};final Runnable[]load=new Runnable[1];int[]loadAttempts={0};load[0]=new Runnable(){public void run(){if(initialApi!=get(a,"api")||initialKids!=Boolean.TRUE.equals(scall("com.selrivel.app.NativeProfiles","kids",a))){shelves.removeAllViews();return;}JSONArray m=items(get(host,"movies")),s=items(get(host,"series"));String shelfKey=m.toString()+"|"+s.toString();if(!shelfKey.equals(lastShelf[0])){shelves.removeAllViews();shelf(k,a,shelves,"Latest Movies","movie",m);shelf(k,a,shelves,"Latest Series","series",s);lastShelf[0]=shelfKey;}if(!shelves.isAttachedToWindow()&&++loadAttempts[0]>=4)return;loops.postDelayed(load[0],m.length()==0||s.length()==0?500:1500);}};shelves.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){}public void onViewDetachedFromWindow(View v){loops.removeCallbacks(load[0]);}});loops.post(load[0]);
    }
    /**
     * Returns the first index in active with type t, or -1; that index matches a nav position only
     * for section views.
     */
    private static int indexOfType(List<JSONObject>v,String t){for(int i=0;i<v.size();i++)if(t.equals(v.get(i).optString("type")))return i;return -1;}
    /**
     * Collects "Netflix TV" buttons depth-first in layout order, so out.get(0) is the first one
     * found in the tree.
     */
    private static void netflixButtons(ViewGroup g,List<View>out){for(int i=0;i<g.getChildCount();i++){View c=g.getChildAt(i);if(c instanceof Button&&label(c).trim().equalsIgnoreCase("Netflix TV"))out.add(c);else if(c instanceof ViewGroup)netflixButtons((ViewGroup)c,out);}}
    /**
     * Keeps at most 40 objects whose name is present, non-empty and not the text "null". A
     * non-array source gives an empty array, which shelf() shows as the empty message. The
     * result's text is also the change key in the refresh loop.
     */
    private static JSONArray items(Object source){JSONArray out=new JSONArray();if(!(source instanceof JSONArray))return out;JSONArray in=(JSONArray)source;for(int i=0;i<in.length()&&out.length()<40;i++){JSONObject o=in.optJSONObject(i);if(o!=null&&!o.optString("name","").isEmpty()&&!"null".equals(o.optString("name")))out.put(o);}return out;}
    /**
     * The box is not focusable. Its clicks run the wrapped view only while that view is enabled,
     * and the wrapped view's focus drives the styling through NavFocus. An existing NavFocus on
     * the action is unwrapped to its previous listener, so building home again chains only one
     * NavFocus. If the action already has focus, the focused style is applied at once.
     */
    private static View navItem(final PrincePlayerKit k,String label,String type,final View action){LinearLayout box=new LinearLayout(k.a);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER_HORIZONTAL);box.setTag("intro-nav:"+type);box.setClipChildren(false);box.setClipToPadding(false);FrameLayout icon=new FrameLayout(k.a);StateListDrawable ring=new StateListDrawable();ring.addState(new int[]{android.R.attr.state_focused},k.shape(k.acc,-1,3,100));ring.addState(new int[]{android.R.attr.state_pressed},k.shape(0xfff6c77a,-1,3,100));ring.addState(new int[0],k.shape(k.panel,k.acc,3,100));icon.setBackground(ring);icon.setAddStatesFromChildren(true);FrameLayout.LayoutParams center=new FrameLayout.LayoutParams(k.px(42),k.px(42),Gravity.CENTER);icon.addView(PrincePlayerIconImages.wrap(k,type,new PrincePlayerIntroIcons(k.a,type)),center);k.adopt(icon,action);icon.setContentDescription(label);box.addView(icon,new LinearLayout.LayoutParams(k.px(60),k.px(60)));TextView text=k.tv(label,11,false,0xffe8e0f0);text.setGravity(Gravity.CENTER);text.setTag(KEEP,Boolean.TRUE);text.setPadding(0,k.px(18),0,0);box.addView(text,new LinearLayout.LayoutParams(k.px(76),-2));box.setClickable(true);box.setFocusable(false);box.setOnClickListener(v->{if(action.isEnabled())action.performClick();});final View.OnFocusChangeListener current=action.getOnFocusChangeListener();final View.OnFocusChangeListener old=current instanceof NavFocus?((NavFocus)current).n:current;action.setOnFocusChangeListener(new NavFocus(old,box,icon,text,k));box.setAlpha(action.isEnabled()?1f:.4f);if(action.hasFocus())new NavFocus(old,box,icon,text,k).onFocusChange(action,true);return box;}
    /**
     * Calls the previous listener first. The focused fill is the rim colour at a quarter of each
     * channel, e.g. 0xF39A1E gives rgb(60,38,7). The label becomes the midpoint between the accent
     * and white, e.g. a red channel of 0 becomes 127. decorate() only touches cards carrying the
     * item tag that tile() sets. It hides children with the 2129657860 tag and adds stars only
     * when no child has the stars tag (PrincePlayerIntroStars.KEY), so repeated calls do not duplicate them.
     */
    private static final class NavFocus implements View.OnFocusChangeListener{final View.OnFocusChangeListener n;final View box,icon;final TextView text;final PrincePlayerKit k;NavFocus(View.OnFocusChangeListener n,View b,View i,TextView t,PrincePlayerKit k){this.n=n;box=b;icon=i;text=t;this.k=k;}public void onFocusChange(View v,boolean f){if(n!=null)n.onFocusChange(v,f);boolean focused=f&&v.isEnabled();icon.animate().cancel();float sc=focused?PrincePlayerCardFocus.iconScale(k.a):1f;int rim=PrincePlayerCardFocus.color(icon,k.acc);icon.setPivotX(icon.getWidth()/2f);icon.setPivotY(icon.getHeight()/2f);icon.setScaleX(sc);icon.setScaleY(sc);int base=focused?Color.rgb(Color.red(rim)/4,Color.green(rim)/4,Color.blue(rim)/4):k.panel;icon.setBackground(k.shape(base,rim,focused?4:2,100));text.setTextColor(focused?Color.rgb((Color.red(k.acc)+255)/2,(Color.green(k.acc)+255)/2,(Color.blue(k.acc)+255)/2):0xffe8e0f0);box.setElevation(focused?k.px(6):0);box.setAlpha(v.isEnabled()?1f:.40f);}}public static void decorate(Object host){Object a=get(host,"app"),grid=get(host,"content");if(!(a instanceof Activity&&grid instanceof LinearLayout))return;final PrincePlayerKit k=new PrincePlayerKit((Activity)a,PrincePlayerTheme.palette((Activity)a),"sans-serif",1f);LinearLayout root=(LinearLayout)grid;for(int r=0;r<root.getChildCount();r++){View row=root.getChildAt(r);if(!(row instanceof LinearLayout))continue;for(int i=0;i<((LinearLayout)row).getChildCount();i++){View card=((LinearLayout)row).getChildAt(i);if(!(card instanceof FrameLayout)||!(card.getTag(2129657861)instanceof JSONObject))continue;FrameLayout f=(FrameLayout)card;boolean hasStars=false;for(int c=0;c<f.getChildCount();c++){View child=f.getChildAt(c);if(child.getTag(2129657860)!=null)child.setVisibility(View.GONE);if(child.getTag(PrincePlayerIntroStars.KEY)!=null)hasStars=true;}if(!hasStars)addStars(k,f,(JSONObject)card.getTag(2129657861));}}}
    /**
     * Cards are k.px(100) by k.px(140) with a k.px(3) gap after every card but the last; an empty
     * row shows a placeholder instead. A missing "kind" is filled with the shelf type on the
     * host's own object, since items() stores the same objects. Clicking calls the activity's
     * openItem(kind, item) by reflection. The ImageView cast relies on tile() adding the image
     * first.
     */
    private static void shelf(final PrincePlayerKit k,final Activity a,LinearLayout out,String title,String type,JSONArray rows){TextView head=k.tv(title,12,true,0xff9eddf6);head.setTag(KEEP,Boolean.TRUE);head.setTag(R.id.tag_poster_title,Boolean.TRUE);head.setGravity(Gravity.CENTER_VERTICAL);out.addView(head,new LinearLayout.LayoutParams(-1,k.px(20)));LinearLayout viewport=new LinearLayout(a);viewport.setGravity(Gravity.CENTER);viewport.setLayoutDirection(PrincePlayerLanguage.rtl(a)?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);viewport.setPadding(k.px(4),0,k.px(4),k.px(2));viewport.setClipChildren(false);viewport.setClipToPadding(false);if(rows.length()==0){TextView empty=k.tv("Aucun contenu r\u00e9cent pour le moment",12,false,0xffb9a8cc);empty.setTag(KEEP,Boolean.TRUE);empty.setPadding(0,k.px(60),0,k.px(60));viewport.addView(empty);}for(int i=0;i<rows.length();i++){final JSONObject source=rows.optJSONObject(i);FrameLayout card=tile(k,source);card.setTag("intro-home-poster");PrincePlayerArtwork.load(a,(ImageView)card.getChildAt(0),source,type,false);try{if(source.optString("kind","").isEmpty())source.put("kind",type);}catch(JSONException ignored){}card.setOnClickListener(new View.OnClickListener(){public void onClick(View v){call(a,"openItem",source.optString("kind",type),source);}});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(k.px(100),k.px(140));p.setMarginEnd(i==rows.length()-1?0:k.px(3));viewport.addView(card,p);}HorizontalScrollView scroll=new HorizontalScrollView(a);scroll.setHorizontalScrollBarEnabled(false);scroll.setFillViewport(true);scroll.setClipChildren(false);scroll.setClipToPadding(false);scroll.addView(viewport);out.addView(scroll,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Stores the source under tag 2129657861, which decorate() looks for. Children are added in
     * this order: image, bottom scrim, title of up to two ellipsized lines, then stars when a
     * rating exists.
     */
    static FrameLayout tile(final PrincePlayerKit k,JSONObject source){FrameLayout card=new FrameLayout(k.a);card.setTag(2129657861,source);StateListDrawable bg=new StateListDrawable();bg.addState(new int[]{android.R.attr.state_focused},k.shape(k.panel,k.acc,3,2));bg.addState(new int[0],k.shape(k.panel,0,0,2));card.setBackground(bg);card.setFocusable(true);card.setClickable(true);ImageView image=new ImageView(k.a);image.setScaleType(ImageView.ScaleType.CENTER_CROP);card.addView(image,new FrameLayout.LayoutParams(-1,-1));View scrim=new View(k.a);scrim.setBackgroundColor(0xb0000000);card.addView(scrim,new FrameLayout.LayoutParams(-1,k.px(46),Gravity.BOTTOM));TextView title=k.dataText(source.optString("name"),13,false,-1);title.setSingleLine(false);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);title.setTag(KEEP,Boolean.TRUE);title.setPadding(k.px(4),0,k.px(4),k.px(2));title.setGravity(Gravity.BOTTOM);card.addView(title,new FrameLayout.LayoutParams(-1,k.px(46),Gravity.BOTTOM));addStars(k,card,source);card.setContentDescription(source.optString("name"));focusTile(k,card);return card;}
    /**
     * Tag 2129657880 makes this run once per card. The layout listener re-applies the focus scale
     * after a focused card is laid out again, posting the work so it runs after layout and
     * re-checks attachment and focus. The focus listener calls any earlier listener first, then
     * scales up and raises elevation on focus and resets scale to 1 on blur.
     */
    static void focusTile(final PrincePlayerKit k,final View card){if(Boolean.TRUE.equals(card.getTag(2129657880)))return;card.setTag(2129657880,Boolean.TRUE);PrincePlayerShahidVisuals.stabilizeFocusHeight(card);PrincePlayerShahidVisuals.nativeFocusRing(card,k.px(2),PrincePlayerCardFocus.scale(card),PrincePlayerCardFocus.color(card,k.acc));StateListDrawable state=new StateListDrawable();state.addState(new int[]{android.R.attr.state_focused},k.shape(Color.TRANSPARENT,PrincePlayerCardFocus.color(card,k.acc),2,2));state.addState(new int[0],k.shape(Color.TRANSPARENT,Color.TRANSPARENT,0,2));card.setForeground(state);card.addOnLayoutChangeListener((x,l,t,r,b,ol,ot,or,ob)->{if(x.hasFocus()&&r>l&&b>t)x.post(()->{if(x.isAttachedToWindow()&&x.hasFocus()){PrincePlayerShahidVisuals.revealFocus(x);float z=PrincePlayerCardFocus.scale(x);x.setScaleX(z);x.setScaleY(z);}});});final View.OnFocusChangeListener old=card.getOnFocusChangeListener();card.setOnFocusChangeListener(new View.OnFocusChangeListener(){public void onFocusChange(View x,boolean f){if(old!=null)old.onFocusChange(x,f);PrincePlayerShahidVisuals.updateFocusSpace(x);x.animate().cancel();if(f)PrincePlayerShahidVisuals.revealFocus(x);float z=f?PrincePlayerCardFocus.scale(x):1f;x.setScaleX(z);x.setScaleY(z);x.setElevation(f?k.px(4):0);}});}
    /**
     * A negative value from PrincePlayerIntroStars.stars means no stars. Otherwise the width holds
     * ceil(value) slots of k.px(11), e.g. 3.5 gives four slots, so the width is 4×size.
     */
    static void addStars(PrincePlayerKit k,FrameLayout parent,JSONObject source){float value=PrincePlayerIntroStars.stars(source);if(value<0)return;int size=k.px(11),slots=(int)Math.ceil(value);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(slots*size,size,Gravity.TOP|Gravity.START);p.leftMargin=k.px(4);p.topMargin=k.px(3);parent.addView(new PrincePlayerIntroStars(k.a,value),p);}
}
