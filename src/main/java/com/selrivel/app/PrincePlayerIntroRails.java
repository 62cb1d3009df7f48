/*
 * Detects sections in a vertical content list (a bold, non-button TextView heading followed by
 * either a horizontal rail of cards or a message text) and moves those original views into a
 * hidden stash at the top. It then adds a hidden tab strip and lays out only the selected
 * section's cards as rows of a grid. attach runs scan once and again on every global layout of the
 * receiver; scan returns early when the child-count and first/last-child signature is unchanged,
 * or when a stash from an earlier attach is still inside the content. The State stored on the
 * content's tag is shared by show, appendMenu and the tab click listeners. Before building the new
 * rows, show must undo the previous section's rows, returning each card to its original list with
 * its saved layout params. A key stored by pend is consumed on the next attach if it is no older
 * than 8 seconds.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/** Turns bold-headed sections of a content list into a tab bar and
 *  shows the cards of one selected section at a time as a grid. */
final class PrincePlayerIntroRails {
    private PrincePlayerIntroRails() {}
    /**
     * Tag id marking views this class creates (stash, tabs, rows, empty note); tabs store their
     * group key in it, rows store "row" and the empty note stores "empty". scan skips any child
     * carrying it.
     */
    static final int OWN = R.id.prince_intro_own;
    /**
     * Tag id under which the State is kept on the content view.
     */
    static final int STATE = R.id.prince_intro_rails;
    /**
     * Positional keys for the first three sections; later sections get "g" plus their index unless
     * a card tag prefix overrides the key.
     */
    private static final String[] KEYS = {"pop", "new", "rated"};

    /**
     * One detected section: its heading plus either a rail (with the inner list holding the cards)
     * or a message, never both. cards and lps are parallel snapshots of the list's children and
     * their layout params, so show can put the cards back.
     */
    static final class Group {
        String key;
        TextView heading;
        View rail;
        LinearLayout list;
        final List<View> cards = new ArrayList<View>();
        final List<ViewGroup.LayoutParams> lps = new ArrayList<ViewGroup.LayoutParams>();
        TextView msg;
    }

    /**
     * stash holds the moved original views, sel is the selected key, and shown is the group
     * currently laid out as rows (null until the first show).
     */
    static final class State {
        LinearLayout stash;
        final List<Group> groups = new ArrayList<Group>();
        LinearLayout tabs;
        String sel;
        Group shown;
    }

    // Section key to preselect on the next attach; it expires after
    // 8 seconds.
    private static final WeakHashMap<Activity,Object[]> PENDING =
        new WeakHashMap<Activity,Object[]>();
    /**
     * Overwrites any earlier key for the same activity; the weak keys let entries of discarded
     * activities drop out.
     */
    static void pend(Activity a,String key){
        PENDING.put(a,new Object[]{key,Long.valueOf(SystemClock.uptimeMillis())});
    }
    /** Non-destructive peek. */
    static String peek(Activity a){
        Object[] r=PENDING.get(a);
        return r==null?null:(String)r[0];
    }
    /**
     * The entry is removed even when it has expired. Example: pend at uptime 1000 and take at 9500
     * gives 8500 > 8000, so it returns null.
     */
    private static String take(Activity a){
        Object[] r=PENDING.remove(a);
        if(r==null) return null;
        return SystemClock.uptimeMillis()-((Long)r[1]).longValue()>8000L?null:(String)r[0];
    }
    /**
     * Uses the identity hash so the signature changes when a different view object takes the first
     * or last slot; a missing child gives 0.
     */
    private static int idOf(View v){ return v==null?0:System.identityHashCode(v); }

    static void attach(final PrincePlayerUi.PrincePlayerKit kit, final ViewGroup receiver,
                       final LinearLayout content, final TextView title) {
        // One-element arrays act as mutable captures shared by the first scan and the listener:
        // preferred is used up once, and lastSig remembers the last signature seen.
        final String[] preferred={take(kit.a)};
        final String[] lastSig={null};
        scan(kit,content,title,preferred,lastSig);
        // Cheap per-layout-pass signature first (count + first/last
        // child identity); full rescan only when it changes.
        receiver.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    scan(kit,content,title,preferred,lastSig);
                }
            });
    }

    /**
     * A null typeface counts as not bold.
     */
    private static boolean bold(TextView t){
        Typeface tf=t.getTypeface();
        return tf!=null && tf.isBold();
    }

    private static void scan(final PrincePlayerUi.PrincePlayerKit kit,final LinearLayout content,
                             final TextView title,final String[] preferred,final String[] lastSig) {
        int cc=content.getChildCount();
        // Example signature: 5 children gives "5|<id of first>|<id of last>".
        String sig=cc+"|"+idOf(cc>0?content.getChildAt(0):null)+"|"
            +idOf(cc>0?content.getChildAt(cc-1):null);
        if(sig.equals(lastSig[0])) return;
        // Stored before the checks below, so a list that fails to attach is not rescanned until
        // its children change.
        lastSig[0]=sig;
        // Already attached while the stash is still in this content.
        Object savedTag=content.getTag(STATE);
        final State cand=savedTag instanceof State?(State)savedTag:null;
        // If the stash is gone (for example the content was rebuilt), scanning continues and the
        // earlier selection cand.sel can still be restored.
        if(cand!=null && cand.stash!=null
            && cand.stash.getParent()==content) return;
        // Views are collected in content order, so the stash keeps headings, rails and messages in
        // their original order.
        List<View> move=new ArrayList<View>();
        List<Group> groups=new ArrayList<Group>();
        Group current=null;
        for(int i=0;i<cc;i++){
            View c=content.getChildAt(i);
            if(c.getTag(OWN)!=null) continue;
            // Section heading = a bold plain TextView.
            boolean heading=c instanceof TextView
                && !(c instanceof Button) && bold((TextView)c);
            // A heading opens a new group; any view before the first heading is ignored.
            if(heading){
                current=new Group(); current.heading=(TextView)c;
                groups.add(current); move.add(c); continue;
            }
            // Rails and messages only count once inside a section
            // (current!=null).
            if(current!=null && current.rail==null
                && current.msg==null && c instanceof HorizontalScrollView){
                // Only the first rail or message of a section is taken, and only if the scroll
                // view has exactly one LinearLayout child; later ones stay in place.
                HorizontalScrollView sv=(HorizontalScrollView)c;
                if(sv.getChildCount()==1 && sv.getChildAt(0) instanceof LinearLayout){
                    current.rail=c;
                    current.list=(LinearLayout)sv.getChildAt(0);
                    move.add(c); continue;
                }
            }
            // A plain non-bold TextView becomes the section's message only when no rail has been
            // found yet.
            if(current!=null && current.rail==null && current.msg==null
                && c instanceof TextView && !(c instanceof Button)){
                current.msg=(TextView)c; move.add(c); continue;
            }
        }
        if(groups.isEmpty()) return;
        // Refuse to attach unless some section has a rail or a message.
        boolean hasContent=false;
        for(Group g:groups){
            if(g.rail!=null || g.msg!=null){ hasContent=true; break; }
        }
        if(!hasContent) return;
        for(int i=0;i<groups.size();i++){
            Group g=groups.get(i);
            // Later sections fall back to keys such as "g3" (the fourth section).
            g.key=i<KEYS.length?KEYS[i]:"g"+i;
            if(g.list!=null){
                // Prefer the tag prefix when present; fallback to
                // positional key.
                if(g.list.getChildCount()>0
                    && g.list.getChildAt(0).getTag() instanceof String){
                    String tag=(String)g.list.getChildAt(0).getTag();
                    int colon=tag.indexOf(':');
                    // Example: a first card tagged "new:42" gives key "new"; a tag with no colon,
                    // or one starting with a colon, keeps the positional key.
                    if(colon>0) g.key=tag.substring(0,colon);
                }
                // Snapshots cards and their original layout params, because show later moves the
                // cards into rows with different params.
                for(int j=0;j<g.list.getChildCount();j++){
                    g.cards.add(g.list.getChildAt(j));
                    g.lps.add(g.list.getChildAt(j).getLayoutParams());
                }
            }
        }
        State st=new State();
        st.groups.addAll(groups);
        // A pending preference wins over the previous selection.
        String want=preferred[0]!=null?preferred[0]
            :(cand!=null?cand.sel:null);
        // Cleared so a pending preference applies to one attach only.
        preferred[0]=null;
        // Fallback order is the wanted key, then "new", then the first group. Example: wanting
        // "rated" with only keys pop and new selects "new".
        st.sel=has(st,want)?want:(has(st,"new")?"new":groups.get(0).key);
        st.stash=new LinearLayout(kit.a);
        st.stash.setOrientation(LinearLayout.VERTICAL);
        st.stash.setVisibility(View.GONE);
        st.stash.setTag(OWN,true);
        // Moved views are hidden with the stash; the tabs reuse the heading text and the empty
        // note reuses the message text.
        for(View m:move){ content.removeView(m); st.stash.addView(m); }
        // Stash at index 0 and tabs at index 1 means show inserts rows right after the tabs.
        content.addView(st.stash,0);
        st.tabs=new LinearLayout(kit.a);
        st.tabs.setTag(OWN,true);
        st.tabs.setPadding(0,0,0,kit.px(8f));
        st.tabs.setVisibility(View.GONE);
        content.addView(st.tabs,1);
        content.setTag(STATE,st);
        buildTabs(kit,content,title,st);
        show(kit,content,title,st,st.sel,false);
        // Recomputed after this method's own insertions so the layout pass they trigger matches
        // the signature and skips the rescan.
        lastSig[0]=content.getChildCount()+"|"
            +idOf(content.getChildAt(0))+"|"
            +idOf(content.getChildAt(content.getChildCount()-1));
    }

    private static boolean has(State st,String key){
        if(key==null)return false;
        for(Group group:st.groups)
            if(key.equals(group.key))return true;
        return false;
    }

    /**
     * Depth-first search: the first view carrying a State adds its tab views and their labels, and
     * its subtree is not searched further.
     */
    static void appendMenu(View root,List<View> result,List<String> labels){
        Object value=root==null?null:root.getTag(STATE);
        if(value instanceof State){
            State st=(State)value;
            LinearLayout tabs=st.tabs;
            for(int i=0;tabs!=null&&i<tabs.getChildCount();i++){
                TextView tab=(TextView)tabs.getChildAt(i);
                result.add(tab); labels.add(tab.getText().toString());
            }
            return;
        }
        if(root instanceof ViewGroup){
            ViewGroup group=(ViewGroup)root;
            for(int i=0;i<group.getChildCount();i++)
                appendMenu(group.getChildAt(i),result,labels);
        }
    }

    /**
     * One tab per group, in group order; the key in each tab's OWN tag is what show compares to
     * decide the highlight.
     */
    private static void buildTabs(final PrincePlayerUi.PrincePlayerKit kit,final LinearLayout content,
            final TextView title,final State st){
        for(final Group group:st.groups){
            TextView tab=new TextView(kit.a);
            tab.setText(group.heading.getText());
            tab.setTag(OWN,group.key); tab.setSingleLine(true);
            tab.setTag(2129657863,Boolean.TRUE);
            tab.setFocusable(true); tab.setClickable(true);
            // Pixel size scaled by the kit's font factor kit.fs.
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX,kit.px(13f)*kit.fs);
            tab.setPadding(kit.px(10f),kit.px(5f),kit.px(10f),kit.px(5f));
            tab.setOnClickListener(new View.OnClickListener(){
                @Override public void onClick(View v){
                    show(kit,content,title,st,group.key,true);
                }});
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(kit.px(8f));
            st.tabs.addView(tab,lp);
        }
    }

    static void show(PrincePlayerUi.PrincePlayerKit kit,LinearLayout content,TextView title,
            State st,String key,boolean focus){
        // The focused view's tag is read before the rows are torn down, so focus can later return
        // to the view with the same tag.
        View current=content.findFocus(); Object preferredTag=current==null?null:current.getTag();
        if(st.shown!=null){
            Group group=st.shown;
            // Iterates backwards because children are removed during the loop.
            for(int i=content.getChildCount()-1;i>=0;i--){
                View child=content.getChildAt(i);
                // Rows are emptied first so the cards have no parent when they are added back to
                // the list.
                if(child.getTag(OWN) instanceof String
                    && "row".equals(child.getTag(OWN))){((LinearLayout)child).removeAllViews();content.removeView(child);}
            }
            if(group.list!=null){
                group.list.removeAllViews();
                // Restores each card with its original params, replacing those from cardLp.
                for(int i=0;i<group.cards.size();i++)group.list.addView(group.cards.get(i),group.lps.get(i));
            }
            for(int i=content.getChildCount()-1;i>=0;i--)
                if("empty".equals(content.getChildAt(i).getTag(OWN)))content.removeView(content.getChildAt(i));
        }
        Group selected=null;
        // The last group with a matching key wins; an unknown key falls back to the first group.
        for(Group group:st.groups)if(group.key.equals(key))selected=group;
        if(selected==null)selected=st.groups.get(0);
        st.sel=selected.key; st.shown=selected;
        for(int i=0;i<st.tabs.getChildCount();i++){
            TextView tab=(TextView)st.tabs.getChildAt(i); boolean on=selected.key.equals(tab.getTag(OWN));
            // Selected tab is orange and bold; the others are light and normal weight.
            tab.setTextColor(on?0xFFF39A1E:0xFFE8E0F0); tab.setTypeface(null,on?1:0);
            tab.setBackgroundColor(on?0x553B1B58:0x00000000);
        }
        int insert=content.indexOfChild(st.tabs)+1;
        // A section without cards shows its message text, or an empty string, and the title shows
        // only the heading.
        if(selected.cards.isEmpty()){
            TextView empty=new TextView(kit.a); empty.setTag(OWN,"empty");
            empty.setText(selected.msg!=null?selected.msg.getText():"");
            empty.setTextColor(0xFFB9A8CC); empty.setTextSize(TypedValue.COMPLEX_UNIT_PX,kit.px(13f)*kit.fs);
            empty.setPadding(kit.px(4f),kit.px(20f),0,0);
            content.addView(empty,insert); title.setText(selected.heading.getText());
        } else {
            LinearLayout row=null;
            for(int i=0;i<selected.cards.size();i++){
                View card=selected.cards.get(i);
                if(card.getParent() instanceof ViewGroup)((ViewGroup)card.getParent()).removeView(card);
                // Starts a new row every columns() cards at index i/columns + insert. Example:
                // with 4 columns and insert 2, card i=4 starts a row at index 3.
                if(i%PrincePlayerIntroCatalog.columns(kit)==0){
                    row=new LinearLayout(kit.a);
                    row.setClipChildren(false);row.setTag(OWN,"row");
                    content.addView(row,i/PrincePlayerIntroCatalog.columns(kit)+insert,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // The flag tells cardLp whether the card sits in the last column.
                row.addView(card,PrincePlayerIntroCatalog.cardLp(kit,i%PrincePlayerIntroCatalog.columns(kit)==PrincePlayerIntroCatalog.columns(kit)-1));
                PrincePlayerShahidVisuals.reserveFocusSpace(
                    card,card.getLayoutParams().width,
                    card.getLayoutParams().height,kit.px(3f));
                // Outside the "shahid" theme, frame cards with at least three children get
                // restyled.
                if(!"shahid".equals(PrincePlayerTheme.theme(kit.a)) && card instanceof FrameLayout){FrameLayout fl=(FrameLayout)card;if(fl.getChildCount()>=3)PrincePlayerIntroCatalog.styleCard(kit,fl,false);}
            }
            // Example title: heading "Popular" with 12 cards gives "Popular (12)".
            title.setText(selected.heading.getText()+" ("+selected.cards.size()+")");
        }
        if(focus){
            // Focus fallback chain: the view with the previously focused tag, then the first card,
            // then the first tab.
            View target=preferredTag instanceof String?content.findViewWithTag(preferredTag):null;
            if(target==null || !target.isShown()) target=selected.cards.isEmpty()?null:selected.cards.get(0);
            if(target==null || !target.isShown()) target=st.tabs.getChildCount()>0?st.tabs.getChildAt(0):null;
            if(target!=null)target.requestFocus();
        }
    }
}
