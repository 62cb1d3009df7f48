/*
 * Restyles a host activity's movie or series detail screen. It also adds a row of related titles
 * from the same category. capture stores the list a browsing screen loaded in the static scope,
 * and screen adjusts that scope for the opened item. screen then attaches an Installer to the
 * detail ScrollView, and the Installer calls decorate on each global layout until the content's
 * first child carries MARK. decorate moves the existing title, info and buttons into a backdrop
 * hero and builds related cards from scope, with Page fetching further pages through a reflective
 * request. In season mode it also replaces episode buttons with image rows. Cards, pages and the
 * Installer all act only while the detail object, API object, kids flag and scope they were
 * created with are unchanged.
 */
package com.selrivel.app;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * INSTALLER is used only as a view tag key, holding the current Installer on the root ScrollView
 * and a mismatch marker on the content layout.
 */
public final class PrincePlayerDetail{private static final int INSTALLER=2129657905;
/**
 * View tags for the built pieces; episode and related cards append ":" plus an index or item id to
 * their tag.
 */
static final String TAG_BACKDROP="prince-detail-backdrop";static final String TAG_SEASONS="prince-detail-seasons";static final String TAG_EPISODE="prince-detail-episode";
/**
 * MARK tags the hero frame, which decorate inserts at index 0, so Installer.run can tell that the
 * content is already decorated.
 */
static final String TAG_MORE="prince-detail-more";static final String TAG_RELATED="prince-detail-related";static final String MARK="prince-detail-mark";
/**
 * Shared browsing context, written by capture, screen and Page, and compared by identity in
 * relatedCard and Page.live to drop callbacks once it has been replaced.
 */
private static Scope scope;
private PrincePlayerDetail(){}
/**
 * Holds the API object weakly, so a stale scope never keeps it reachable; a cleared reference
 * makes related and pageable return nothing. items grows as screen and Page add entries.
 */
static final class Scope{final java.lang.ref.WeakReference<Object> api;final boolean kids;final String kind,categoryId;final java.util.List<JSONObject> items=new java.util.ArrayList<>();final boolean favourites;
Scope(Object api,boolean kids,String kind,String categoryId,boolean favourites){this.api=new java.lang.ref.WeakReference<>(api);this.kids=kids;this.kind=kind;this.categoryId=categoryId;this.favourites=favourites;}}
/**
 * Anything other than Boolean.TRUE from the reflective call, including null, counts as not kids.
 */
private static boolean kids(Activity app){return Boolean.TRUE.equals(PrincePlayerIntro.scall("com.selrivel.app.NativeProfiles","kids",app));}
/**
 * Returns without touching scope when the theme is not selected. It clears scope when kind is not
 * a String or the list is null. A null categoryId becomes "", and null array entries are skipped,
 * so a three-entry list with one null gives two items.
 */
public static void capture(Object activity,JSONArray list){Activity app=(Activity)PrincePlayerTheme.field(activity,"app");if(!PrincePlayerTheme.selected(app))return;Object kind=PrincePlayerIntro.get(activity,"kind");if(!(kind instanceof String)||list==null){scope=null;return;}Object id=PrincePlayerIntro.get(activity,"categoryId");Scope next=new Scope(PrincePlayerIntro.get(app,"api"),kids(app),(String)kind,id==null?"":String.valueOf(id),Boolean.TRUE.equals(PrincePlayerIntro.get(activity,"favourites")));for(int i=0;i<list.length();i++){JSONObject o=list.optJSONObject(i);if(o!=null)next.items.add(o);}scope=next;}
/**
 * Acts only on the ScrollView that is the current detail root. same means the scope matches this
 * screen's kind, kids flag and API object, and already holds an item with this id. If the scope
 * covered "all" or no category and the item names a concrete one, the scope narrows: with
 * categories 5, 5, 7 loaded and an item in 5, the new scope keeps the two 5s. An unrelated item
 * starts a one-item scope for its own category, or clears the scope if it has none.
 */
public static void screen(Activity app,View content){if(content==null||!(content instanceof ScrollView)||!PrincePlayerTheme.selected(app))return;Object detail=PrincePlayerIntro.get(app,"detail");if(detail==null||PrincePlayerIntro.get(detail,"root")!=content)return;Object item=PrincePlayerIntro.get(detail,"item");String kind=String.valueOf(PrincePlayerIntro.get(detail,"kind"));if(item instanceof JSONObject&&("movie".equals(kind)||"series".equals(kind))){JSONObject json=(JSONObject)item;String category=firstString(json,"category_id","categoryId");boolean same=scope!=null&&scope.kind.equals(kind)&&scope.kids==kids(app)&&scope.api.get()==PrincePlayerIntro.get(app,"api")&&(sameI(json,scope.items));boolean crossPage=same&&scope!=null&&("all".equals(scope.categoryId)||scope.categoryId.isEmpty())&&!category.isEmpty()&&!"all".equals(category);if(crossPage){Scope before=scope;Scope updated=new Scope(PrincePlayerIntro.get(app,"api"),kids(app),kind,category,false);for(JSONObject candidate:before.items)if(category.equals(firstString(candidate,"category_id","categoryId")))updated.items.add(candidate);if(!updated.items.contains(json))updated.items.add(json);scope=updated;}else if(!same){String itemCategory=firstString(json,"category_id","categoryId");scope=null;if(!itemCategory.isEmpty()&&!"all".equals(itemCategory)){scope=new Scope(PrincePlayerIntro.get(app,"api"),kids(app),kind,itemCategory,false);scope.items.add(json);}}}
// A repeat call for the same detail just reruns the existing Installer. Otherwise the old one is
// released before a new one is attached, so two installers never listen on one root.
Installer previous=(Installer)content.getTag(INSTALLER);if(previous!=null&&previous.detail==detail){previous.run();return;}if(previous!=null)previous.release();Installer next=new Installer(app,detail,(ScrollView)content);content.setTag(INSTALLER,next);content.getViewTreeObserver().addOnGlobalLayoutListener(next);content.addOnAttachStateChangeListener(next);next.run();}
/**
 * Matches on optString("id"), so an item without an id matches any loaded item that also lacks
 * one.
 */
private static boolean sameI(JSONObject searched,java.util.List<JSONObject> loaded){String id=searched.optString("id");for(JSONObject item:loaded)if(id.equals(item.optString("id")))return true;return false;}
/**
 * dp rounds to pixels, so 200 at density 1.5 gives 300. label clamps the language index to 0..2,
 * and trio fixes the order as Arabic, French, English.
 */
private static int dp(Activity app,int base){float density=app.getResources().getDisplayMetrics().density;return Math.round(base*density);}private static String[] trio(String ar,String fr,String en){return new String[]{ar,fr,en};}private static String label(Activity activity,String[] values){return values[Math.max(0,Math.min(2,PrincePlayerLanguage.index(activity)))];}
/**
 * Returns the first value that is neither empty nor the literal "null". It returns "" when the
 * object is null or no key qualifies.
 */
private static String firstString(JSONObject json,String... names){if(json==null)return "";for(String name:names){String value=json.optString(name,"");if(!value.isEmpty()&&!"null".equals(value))return value;}return "";}
/**
 * An empty path is passed as "" without asking the API. When absolute returns null, the raw path
 * is passed on instead.
 */
private static void image(Activity app,ImageView image,String path,JSONObject item,String kind){
Object url=path.isEmpty()?"":PrincePlayerIntro.call(PrincePlayerIntro.get(app,"api"),"absolute",path);
// A missing loader throws; within decorate, Installer.run catches this, releases itself and
// reports the failure.
Object loader=PrincePlayerIntro.get(app,"images");if(loader==null)throw new IllegalStateException("Prince detail: images loader missing");
PrincePlayerIntro.call(loader,"loadArtwork",image,url!=null?url.toString():path,PrincePlayerArtwork.title(item.optString("name")),kind);}
/**
 * The radius is applied as pixels to the view's current size on each outline query; callers pass
 * values already converted with dp.
 */
private static void round(View view,float dp){view.setOutlineProvider(new android.view.ViewOutlineProvider(){@Override public void getOutline(View target,android.graphics.Outline outline){outline.setRoundRect(0,0,target.getWidth(),target.getHeight(),dp);}});view.setClipToOutline(true);}
/**
 * A stroke is only set when width is positive, so width 0 gives a plain filled shape.
 */
private static android.graphics.drawable.GradientDrawable box(int fill,int line,int width,float radius){android.graphics.drawable.GradientDrawable out=new android.graphics.drawable.GradientDrawable();out.setColor(fill);out.setCornerRadius(radius);if(width>0)out.setStroke(width,line);return out;}
/**
 * Size is in sp. FIRST_STRONG lets each text pick its direction from its first strong character,
 * so Arabic and Latin titles both lay out correctly.
 */
private static TextView text(Activity app,String value,int sp,boolean bold,int color,String family){TextView out=new TextView(app);out.setText(value);out.setTextColor(color);out.setTextSize(sp);out.setTypeface(android.graphics.Typeface.create(family,bold?android.graphics.Typeface.BOLD:android.graphics.Typeface.NORMAL));out.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);return out;}
/**
 * Tries backdrop keys on the first object, then on the second, then poster-style keys on the
 * first, then on the second. decorate passes info first and item second.
 */
private static String backdropUrl(JSONObject item,JSONObject info){String value=firstString(item,"backdrop","backdrop_path","background");if(value.isEmpty())value=firstString(info,"backdrop","background");if(value.isEmpty())value=firstString(item,"poster","image","cover");if(value.isEmpty())value=firstString(info,"image","poster","cover");return value;}
/**
 * Returns nothing when scope is absent, for favourites, for another kind, kids flag or API object,
 * or when the item is not in scope. A scope with a concrete category returns its items as they
 * are. Otherwise candidates must share the item's category, and an item without a category yields
 * nothing. The selected item, missing or repeated ids, and nameless entries are skipped, with at
 * most 40 results.
 */
private static java.util.List<JSONObject> related(Activity app,JSONObject item,String kind){java.util.List<JSONObject> out=new java.util.ArrayList<>();if(scope==null||scope.favourites||!scope.kind.equals(kind)||scope.kids!=kids(app)||scope.api.get()==null||scope.api.get()!=PrincePlayerIntro.get(app,"api"))return out;String selected=item.optString("id");if(selected.isEmpty())return out;boolean found=false;for(JSONObject loaded:scope.items)if(selected.equals(loaded.optString("id"))){found=true;break;}if(!found)return out;boolean restricted=!scope.categoryId.isEmpty()&&!"all".equals(scope.categoryId)&&!"null".equals(scope.categoryId);String category=firstString(item,"category_id","categoryId");if(!restricted&&category.isEmpty())return out;java.util.Set<String> seen=new java.util.HashSet<>();for(JSONObject candidate:scope.items){String id=candidate.optString("id");if(id.isEmpty()||id.equals(selected)||!seen.add(id))continue;if(!restricted&&!category.equals(firstString(candidate,"category_id","categoryId")))continue;if(firstString(candidate,"name").isEmpty())continue;out.add(candidate);if(out.size()>=40)break;}return out;}
/**
 * cardScale is a percentage, so at density 1 a value of 100 gives 200x112 px and 120 gives
 * 240x134.
 */
private static LinearLayout.LayoutParams cardLp(Activity app){float scale=PrincePlayerCardSizes.value(app,"cardScale")/100f;LinearLayout.LayoutParams out=new LinearLayout.LayoutParams(Math.round(dp(app,200)*scale),Math.round(dp(app,112)*scale));out.setMarginStart(dp(app,3));out.setMarginEnd(dp(app,3));out.topMargin=dp(app,3);out.bottomMargin=dp(app,3);return out;}
/**
 * Paging needs a concrete category, because the request filters by categoryId. It also needs the
 * item's id to be among the scope's items.
 */
private static boolean pageable(Activity app,JSONObject item,String kind){Scope current=scope;boolean ok=current!=null&&!current.favourites&&current.kind.equals(kind)&&current.kids==kids(app)&&current.api.get()!=null&&current.api.get()==PrincePlayerIntro.get(app,"api")&&!current.categoryId.isEmpty()&&!"all".equals(current.categoryId)&&!"null".equals(current.categoryId)&&!item.optString("id").isEmpty();if(!ok)return false;for(JSONObject loaded:current.items)if(item.optString("id").equals(loaded.optString("id")))return true;return false;}
/**
 * The scope, kids flag and API object are captured when the card is built. A click opens the item
 * only if the same detail is showing and none of them have changed since.
 */
private static View relatedCard(Activity app,Object detail,JSONObject item,String kind,int panel,int line,int focus,float scale,String family){Scope session=scope;boolean bound=kids(app);Object api=PrincePlayerIntro.get(app,"api");FrameLayout card=new FrameLayout(app);card.setTag(TAG_RELATED+":"+item.optString("id"));focusable(app,card,panel,line,focus,dp(app,6));ImageView image=new ImageView(app);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setContentDescription(item.optString("name")+" — "+label(app,trio("صورة","image","artwork")));card.addView(image,new FrameLayout.LayoutParams(-1,-1));image(app,image,firstString(item,"backdrop","image","poster","cover"),item,kind);View shade=new View(app);shade.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0xE0000000}));card.addView(shade,new FrameLayout.LayoutParams(-1,-1));TextView title=text(app,item.optString("name"),Math.round(12*scale),true,0xFFFFFFFF,family);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);title.setPadding(dp(app,8),0,dp(app,8),dp(app,6));card.addView(title,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));card.setOnClickListener(view->{if(PrincePlayerTheme.selected(app)&&PrincePlayerIntro.get(app,"detail")==detail&&kids(app)==bound&&PrincePlayerIntro.get(app,"api")==api&&session==scope)PrincePlayerIntro.call(app,"openItem",kind,item);});return card;}
/**
 * Focus draws a ring as the foreground and thickens the border. The view grows to 1.08, or 1.025
 * for episode rows, and its margins widen by half the growth so neighbours are not overlapped. For
 * a 200 px wide card, extra = ceil(200*0.08/2) = 8 px on each side.
 */
private static void focusable(Activity app,View target,int panel,int line,int focus,int radius){target.setFocusable(true);target.setClickable(true);target.setBackground(box(panel,line,1,radius));round(target,radius);android.graphics.drawable.StateListDrawable ring=new android.graphics.drawable.StateListDrawable();ring.addState(new int[]{android.R.attr.state_focused},box(0,focus,dp(app,2),radius));ring.addState(new int[]{},box(0,0,0,radius));target.setForeground(ring);target.setOnFocusChangeListener((view,hasFocus)->{view.setBackground(box(panel,hasFocus?focus:line,hasFocus?dp(app,3):1,radius));boolean episode=String.valueOf(view.getTag()).startsWith(TAG_EPISODE+":");float valueScale=episode?1.025f:1.08f;if(view.getLayoutParams() instanceof LinearLayout.LayoutParams){LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)view.getLayoutParams();int extra=hasFocus?(int)Math.ceil(view.getWidth()*(valueScale-1)/2f):0;int side=dp(app,episode?8:3)+extra,vertical=dp(app,3)+(hasFocus?(int)Math.ceil(view.getHeight()*(valueScale-1)/2f):0);params.setMarginStart(side);params.setMarginEnd(side);params.leftMargin=side;params.rightMargin=side;params.topMargin=vertical;params.bottomMargin=vertical;view.requestLayout();}view.setPivotX(view.getWidth()/2f);view.setPivotY(view.getHeight()/2f);view.setScaleX(hasFocus?valueScale:1f);view.setScaleY(hasFocus?valueScale:1f);view.setElevation(hasFocus?dp(app,4):0);});}
/**
 * The expected layout is a title Button, then a LinearLayout whose first child is an ImageView,
 * then at least one more child. decorate casts these positions, so anything else is left
 * untouched.
 */
private static boolean ready(LinearLayout content){if(content.getChildCount()<3||!(content.getChildAt(0) instanceof Button))return false;View second=content.getChildAt(1);if(!(second instanceof LinearLayout)||((LinearLayout)second).getChildCount()<=0||!(((LinearLayout)second).getChildAt(0) instanceof ImageView))return false;return true;}
/**
 * Rebuilds the detail content in place. Its view moves depend on ready having confirmed the
 * expected child layout.
 */
static void decorate(Activity app,Object detail,LinearLayout content){
// palette entries are used in order as background, panel, focus ring, text and border colours.
if(!ready(content))return;int[] palette=PrincePlayerTheme.palette(app);String family=PrincePlayerTheme.family(app);float scale=PrincePlayerTheme.textScale(app);int background=palette[0],panel=palette[1],focus=palette[2],foreground=palette[3],line=palette[4];boolean rtl=PrincePlayerLanguage.rtl(app);
// Season mode needs a focused Button past index 1, and treats every Button after it as an episode.
// selectedSeason is clamped to the last season. When the Button count differs from the episode
// count, the content is tagged and decorate stops. The warning is logged only while that tag is
// unset, so repeated layouts log once.
JSONObject item=(JSONObject)PrincePlayerIntro.get(detail,"item");JSONObject info=(JSONObject)PrincePlayerIntro.get(detail,"info");if(info==null)info=new JSONObject();String kind=String.valueOf(PrincePlayerIntro.get(detail,"kind"));Object focused=PrincePlayerIntro.get(detail,"focus");if(item==null)throw new IllegalStateException("Prince detail contract: item");String backdrop=backdropUrl(info,item);Button title=(Button)content.getChildAt(0);LinearLayout topInfo=(LinearLayout)content.getChildAt(1);Button play=content.getChildAt(2) instanceof Button?(Button)content.getChildAt(2):null;JSONArray seasons=info.optJSONArray("seasons");boolean seasonMode="series".equals(kind)&&focused instanceof Button&&seasons!=null&&seasons.length()>0&&content.indexOfChild((View)focused)>1;List<Button> episodeButtons=new ArrayList<>();JSONArray episodes=null;if(seasonMode){JSONObject rawSeason=seasons.optJSONObject(Math.min(((Integer)PrincePlayerIntro.get(detail,"selectedSeason")),seasons.length()-1));episodes=rawSeason==null?null:rawSeason.optJSONArray("episodes");int start=content.indexOfChild((View)focused);for(int index=start+1;index<content.getChildCount();index++)if(content.getChildAt(index) instanceof Button)episodeButtons.add((Button)content.getChildAt(index));int expected=episodes==null?0:episodes.length();if(episodeButtons.size()!=expected){if(content.getTag(INSTALLER)==null)Log.w("PrincePlayer","Detail contract mismatch: episodes "+episodeButtons.size()+"/"+expected);content.setTag(INSTALLER,true);return;}}
// The hero gets MARK before anything else can fail later. The backdrop image also carries the kind
// under a separate tag key, and the video backdrop is installed on the hero and given the item
// before the still image loads.
FrameLayout hero=new FrameLayout(app);hero.setTag(MARK);hero.setBackgroundColor(panel);hero.setMinimumHeight(dp(app,260));hero.setLayoutDirection(rtl?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);ImageView backdropImage=new ImageView(app);backdropImage.setScaleType(ImageView.ScaleType.CENTER_CROP);backdropImage.setTag(TAG_BACKDROP);backdropImage.setContentDescription(item.optString("name")+" — "+label(app,trio("خلفية","arrière-plan","backdrop")));hero.addView(backdropImage,new FrameLayout.LayoutParams(-1,-1));backdropImage.setTag(2129658424,kind);PrincePlayerVideoBackdrop.install(app,hero,kind);PrincePlayerVideoBackdrop.select(hero,item,kind,info);
// Horizontal scrim that fades from solid background to transparent; it flips under RTL so the text
// side stays dark. The middle stop keeps the background colour at 0xCC alpha.
View side=new View(app);side.setBackground(new android.graphics.drawable.GradientDrawable(rtl?android.graphics.drawable.GradientDrawable.Orientation.RIGHT_LEFT:android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,new int[]{background,(0xCC000000)|(background&0xFFFFFF),background&0xFFFFFF}));hero.addView(side,new FrameLayout.LayoutParams(-1,-1));
// A 90 dp fade at the bottom blends the hero into the page background.
View bottom=new View(app);bottom.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,new int[]{background&0xFFFFFF,background}));hero.addView(bottom,new FrameLayout.LayoutParams(-1,dp(app,90),Gravity.BOTTOM));
LinearLayout overlay=new LinearLayout(app);overlay.setOrientation(LinearLayout.VERTICAL);overlay.setPadding(dp(app,8),dp(app,8),dp(app,8),dp(app,16));hero.addView(overlay,new FrameLayout.LayoutParams(-1,-2));
PrincePlayerShahidOverlay.details(app,hero);
// The title, info block, play button and, for movies, the focused button are detached before being
// moved into the overlay. The info block's first child, an ImageView per ready, is hidden.
// Non-button TextViews are recoloured up to one nesting level deep.
content.removeView(title);content.removeView(topInfo);if(play!=null)content.removeView(play);Button movieButton="movie".equals(kind)&&focused instanceof Button&&content.indexOfChild((View)focused)>=0?(Button)focused:null;if(movieButton!=null)content.removeView(movieButton);topInfo.getChildAt(0).setVisibility(View.GONE);for(int index=0;index<topInfo.getChildCount();index++){View child=topInfo.getChildAt(index);if(child instanceof TextView&&!(child instanceof Button))((TextView)child).setTextColor(foreground);else if(child instanceof ViewGroup){ViewGroup group=(ViewGroup)child;for(int inner=0;inner<group.getChildCount();inner++)if(group.getChildAt(inner) instanceof TextView&&!(group.getChildAt(inner) instanceof Button))((TextView)group.getChildAt(inner)).setTextColor(foreground);}}
// Re-adds them in the same order inside the overlay, so the hero stacks title, info, then buttons.
topInfo.setLayoutDirection(rtl?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);overlay.addView(title,new LinearLayout.LayoutParams(-2,-2));overlay.addView(topInfo,new LinearLayout.LayoutParams(-1,-2));if(play!=null)overlay.addView(play,new LinearLayout.LayoutParams(-2,-2));if(movieButton!=null)overlay.addView(movieButton,new LinearLayout.LayoutParams(-2,-2));
// Inserting at index 0 puts MARK first, which ends Installer reruns. The backdrop loads only after
// the hero is attached.
content.addView(hero,0,new LinearLayout.LayoutParams(-1,-2));image(app,backdropImage,backdrop,item,kind);
// In season mode the related section goes one place before the season button, otherwise at the
// end. With paging available but nothing loaded yet, the "more" button clicks itself after
// posting, so the first page fetches automatically.
int relatedIndex=seasonMode?content.indexOfChild((View)focused)-1:content.getChildCount();List<JSONObject> loaded=related(app,item,kind);Scope current=scope;boolean canPage=pageable(app,item,kind);if(!loaded.isEmpty()||canPage){LinearLayout section=new LinearLayout(app);section.setOrientation(LinearLayout.VERTICAL);section.setTag(TAG_RELATED);section.setLayoutDirection(rtl?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);TextView heading=text(app,label(app,trio("أعمال أخرى من نفس القسم","Autres titres de la même catégorie","More from this category")),16,true,foreground,family);heading.setPadding(dp(app,8),dp(app,12),dp(app,8),dp(app,6));section.addView(heading);HorizontalScrollView scroller=new HorizontalScrollView(app);scroller.setHorizontalScrollBarEnabled(false);scroller.setClipChildren(false);scroller.setLayoutDirection(rtl?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);LinearLayout row=new LinearLayout(app);row.setPadding(dp(app,10),dp(app,8),dp(app,10),dp(app,12));row.setClipChildren(false);row.setLayoutDirection(rtl?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);scroller.addView(row);for(JSONObject candidate:loaded)row.addView(relatedCard(app,detail,candidate,kind,panel,line,focus,scale,family),cardLp(app));section.addView(scroller,new LinearLayout.LayoutParams(-1,-2));if(canPage){Button more=new Button(app);more.setAllCaps(false);more.setTag(TAG_MORE);more.setTextColor(foreground);more.setBackground(box(panel,line,1,dp(app,6)));Page pager=new Page(current,item.optString("id"),loaded);pager.bind(app,detail,section,row,more,panel,line,focus,scale,family);section.addView(more,new LinearLayout.LayoutParams(-2,-2));if(loaded.isEmpty())more.post(()->more.performClick());}content.addView(section,relatedIndex,new LinearLayout.LayoutParams(-1,-2));}
// The season card is placed right after the original season button and forwards clicks to it. The
// button's own click behaviour is therefore kept.
if(seasonMode){Button seasonButton=(Button)focused;FrameLayout seasonCard=new FrameLayout(app);seasonCard.setTag(TAG_SEASONS);focusable(app,seasonCard,panel,line,focus,dp(app,6));ImageView seasonImage=new ImageView(app);seasonImage.setScaleType(ImageView.ScaleType.CENTER_CROP);seasonImage.setContentDescription(item.optString("name")+" — "+label(app,trio("صورة","image","artwork")));seasonCard.addView(seasonImage,new FrameLayout.LayoutParams(-1,-1));image(app,seasonImage,backdrop,item,kind);View seasonShade=new View(app);seasonShade.setBackground(new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0xE0000000}));seasonCard.addView(seasonShade,new FrameLayout.LayoutParams(-1,-1));TextView seasonTitle=text(app,seasonButton.getText().toString()+"  ("+seasons.length()+" "+label(app,trio("مواسم","saisons","seasons"))+")",14,true,0xFFFFFFFF,family);seasonTitle.setPadding(dp(app,10),0,dp(app,10),dp(app,8));seasonCard.addView(seasonTitle,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));seasonCard.setOnClickListener(view->seasonButton.performClick());LinearLayout.LayoutParams seasonParams=new LinearLayout.LayoutParams(dp(app,240),dp(app,100));seasonParams.setMargins(dp(app,10),dp(app,6),dp(app,10),dp(app,6));content.addView(seasonCard,content.indexOfChild(seasonButton)+1,seasonParams);
// Each episode row goes just before its button, which is then hidden, and clicks are forwarded to
// it. A missing episode object or image falls back to the backdrop, because firstString returns ""
// for null.
for(int index=0;index<episodeButtons.size();index++){Button episodeButton=episodeButtons.get(index);JSONObject episode=episodes.optJSONObject(index);String image=firstString(episode,"image","still","thumbnail","cover","poster");LinearLayout row=new LinearLayout(app);row.setTag(TAG_EPISODE+":"+index);row.setGravity(Gravity.CENTER_VERTICAL);row.setLayoutDirection(rtl?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);focusable(app,row,panel,line,focus,dp(app,6));ImageView episodeImage=new ImageView(app);episodeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);episodeImage.setBackgroundColor(background);episodeImage.setContentDescription(episodeButton.getText()+" — "+label(app,trio("صورة","image","artwork")));row.addView(episodeImage,new LinearLayout.LayoutParams(dp(app,128),dp(app,72)));image(app,episodeImage,image.isEmpty()?backdrop:image,item,kind);TextView label=text(app,episodeButton.getText().toString(),14,true,foreground,family);label.setPadding(dp(app,12),0,dp(app,12),0);label.setMaxLines(3);label.setEllipsize(TextUtils.TruncateAt.END);row.addView(label,new LinearLayout.LayoutParams(0,-2,1));row.setOnClickListener(view->episodeButton.performClick());LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,dp(app,72));params.setMargins(dp(app,8),dp(app,4),dp(app,8),dp(app,4));content.addView(row,content.indexOfChild(episodeButton),params);episodeButton.setVisibility(View.GONE);}}
// Localization runs last so it covers every view added above.
PrincePlayerLanguage.localize(app,content);}
/**
 * Runs the decoration on global layout. busy blocks reentry, since decorate's own view changes
 * trigger more layout passes, and released stops it permanently.
 */
static final class Installer implements ViewTreeObserver.OnGlobalLayoutListener,View.OnAttachStateChangeListener{final Activity app;final Object detail;final ScrollView root;boolean busy,released;Installer(Activity app,Object detail,ScrollView root){this.app=app;this.detail=detail;this.root=root;}
/**
 * Listeners are only removed from a live observer. The root tag is cleared only if it still points
 * at this installer, so a newer one is left in place.
 */
void release(){released=true;ViewTreeObserver observer=root.getViewTreeObserver();if(observer.isAlive())observer.removeOnGlobalLayoutListener(this);root.removeOnAttachStateChangeListener(this);if(root.getTag(INSTALLER)==this)root.setTag(INSTALLER,null);}
@Override public void onViewAttachedToWindow(View view){}@Override public void onViewDetachedFromWindow(View view){release();}@Override public void onGlobalLayout(){run();}
/**
 * Releases itself once the activity is finishing, the detail object changes or the theme is
 * deselected. It waits while the content is missing or empty, stops once the first child carries
 * MARK, and on any failure releases itself and hands the error to the theme.
 */
void run(){if(released||busy)return;if(app.isFinishing()||PrincePlayerIntro.get(app,"detail")!=detail||!PrincePlayerTheme.selected(app)){release();return;}LinearLayout content=(LinearLayout)PrincePlayerIntro.get(detail,"content");if(content==null||content.getChildCount()==0)return;Object marked=content.getChildAt(0).getTag();if(MARK.equals(marked))return;busy=true;try{decorate(app,detail,content);}catch(Throwable error){release();PrincePlayerTheme.failure(app,error);}finally{busy=false;}}}
/**
 * seen starts with the selected id and the already shown ids so pages never repeat them. offset is
 * the next request offset, and emptyPages counts consecutive pages with no new cards. Each request
 * replaces token, so replies to older requests are ignored.
 */
static final class Page{final Scope pageScope;final Set<String> seen=new HashSet<>();int offset=0,emptyPages=0;boolean busy,done;Object token=new Object();Page(Scope scope,String selected,List<JSONObject> loaded){pageScope=scope;seen.add(selected);for(JSONObject item:loaded)seen.add(item.optString("id"));}
/**
 * Each click builds a proxy for the activity's callback interface and answers Object methods
 * itself. current and attach report whether the request is still valid. Results are handled on the
 * UI thread: items missing an id or name, or already seen, are skipped, and new ones are added to
 * the scope and the row. done is set unless nextOffset exceeds the requested offset. An empty page
 * triggers another click, up to four in a row, because the check passes while emptyPages is 0 to
 * 3. A reflection failure clears busy and shows the retry text.
 */
void bind(Activity app,Object detail,LinearLayout section,LinearLayout row,Button more,int panel,int line,int focus,float scale,String family){boolean bound=PrincePlayerDetail.kids(app);Object api=PrincePlayerIntro.get(app,"api");String[] loadMore=trio("عرض المزيد من نفس القسم","Voir plus de la catégorie","Load more from this category");String[] busyText=trio("جارٍ التحميل","Chargement","Loading");String[] failed=trio("تعذر التحميل. أعد المحاولة","Échec. Réessayer","Failed. Retry");String[] end=trio("لا يوجد المزيد","Plus rien à afficher","No more titles");more.setText(label(app,loadMore));more.setOnClickListener(button->{if(busy||done||!live(app,detail,section,bound,api))return;busy=true;Object requestToken=token=new Object();more.setText(label(app,busyText));int limit=30,request=offset;try{Class<?> listener=Class.forName("com.selrivel.app.TvApi$Callback");Object callback=java.lang.reflect.Proxy.newProxyInstance(listener.getClassLoader(),new Class[]{listener},(proxy,method,arguments)->{String name=method.getName();if(method.getDeclaringClass()==Object.class){if("hashCode".equals(name))return System.identityHashCode(proxy);if("equals".equals(name))return proxy==arguments[0];return"Prince related paging";}boolean valid=token==requestToken&&live(app,detail,section,bound,api);if("current".equals(name)||"attach".equals(name))return valid;if(!valid)return null;if("success".equals(name)&&arguments!=null&&arguments[0] instanceof JSONObject){JSONObject pageData=(JSONObject)arguments[0];section.post(()->{if(token!=requestToken||!live(app,detail,section,bound,api))return;JSONArray data=pageData.optJSONArray("items");if(data==null){busy=false;more.setText(label(app,failed));return;}View first=null;for(int index=0;data!=null&&index<data.length();index++){JSONObject item=data.optJSONObject(index);if(item==null||item.optString("id").isEmpty()||item.optString("name").isEmpty()||!seen.add(item.optString("id")))continue;boolean duplicated=false;for(JSONObject existing:pageScope.items)if(existing.optString("id").equals(item.optString("id"))){duplicated=true;break;}if(!duplicated)pageScope.items.add(item);View card=relatedCard(app,detail,item,pageScope.kind,panel,line,focus,scale,family);row.addView(card,cardLp(app));if(first==null)first=card;}int next=pageData.optInt("nextOffset",-1);if(next>request)offset=next;else done=true;busy=false;more.setText(label(app,done?end:loadMore));more.setEnabled(!done);PrincePlayerLanguage.localize(app,row);if(first!=null){emptyPages=0;boolean restoreFocus=more.hasFocus();View target=first;target.post(()->{if(live(app,detail,section,bound,api)){if(restoreFocus)target.requestFocus();target.requestRectangleOnScreen(new android.graphics.Rect(0,0,target.getWidth(),target.getHeight()),true);}});}else if(!done&&emptyPages++<4)more.post(()->{if(live(app,detail,section,bound,api))more.performClick();});});}else if("failure".equals(name))section.post(()->{if(token==requestToken&&live(app,detail,section,bound,api)){busy=false;more.setText(label(app,failed));}});return null;});Method get=app.getClass().getDeclaredMethod("get",String.class,listener);get.setAccessible(true);get.invoke(app,"?action=items&kind="+pageScope.kind+"&categoryId="+android.net.Uri.encode(pageScope.categoryId)+"&q=&offset="+request+"&limit="+limit+"&order=recent",callback);}catch(ReflectiveOperationException ignored){busy=false;more.setText(label(app,failed));}});}
/**
 * True only while the activity is alive, the theme is selected and the same detail object, scope,
 * kids flag and API object are current. The section must also still be attached to a window.
 */
boolean live(Activity app,Object detail,View boundSection,boolean bound,Object api){return!app.isFinishing()&&!app.isDestroyed()&&PrincePlayerTheme.selected(app)&&PrincePlayerIntro.get(app,"detail")==detail&&scope==pageScope&&boundSection.isAttachedToWindow()&&PrincePlayerDetail.kids(app)==bound&&PrincePlayerIntro.get(app,"api")==api;}}
}
