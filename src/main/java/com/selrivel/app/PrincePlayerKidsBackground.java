/*
 * In kids mode, adds a full-size image at the back of the root frame, mirrors the backdrop's
 * drawable into it, hides the backdrop and shade, and clears the backgrounds of non-focusable and
 * scrolling panels. The sync runnable is stored on the container's tag for refresh, runs once at
 * attach, and runs again on every global layout while attached. A second runnable re-checks the
 * drawable every second. An attach-state listener installs the layout listener and polling on
 * attach and removes them on detach.
 */
package com.selrivel.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

/** In kids mode, shows the backdrop art full-screen behind the content
 *  (hiding the original backdrop and shade) and clears the backgrounds
 *  of non-focusable and scrolling panels. */
final class PrincePlayerKidsBackground {
    private PrincePlayerKidsBackground() {}
    private static final int SYNC = R.id.prince_kids_background_sync;

    static void attach(Activity activity, Object holder) {
        // Continues only when the kids lookup returns Boolean.TRUE; null or any other result
        // leaves the screen unchanged.
        if(!Boolean.TRUE.equals(PrincePlayerIntro.scall(
            "com.selrivel.app.NativeProfiles","kids",activity))) return;
        Object src=PrincePlayerIntro.get(holder,"backdrop");
        Object root=PrincePlayerIntro.get(holder,"root");
        if(!(src instanceof ImageView) || !(root instanceof FrameLayout)) return;
        final ImageView backdrop=(ImageView)src;
        final FrameLayout container=(FrameLayout)root;
        // The tag check keeps a second attach on the same container from adding a second image.
        if(container.findViewWithTag("kids-fullscreen-art")!=null) return;

        final ImageView art=new ImageView(activity);
        art.setTag("kids-fullscreen-art");
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setFocusable(false); art.setClickable(false);
        // Index 0 places the image behind every other child.
        container.addView(art,0,new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        final Runnable sync=new Runnable(){
            @Override public void run(){
                backdrop.setVisibility(View.GONE);
                // The shade is looked up on every run, so a shade replaced later is still hidden.
                Object shade=PrincePlayerIntro.get(holder,"shade");
                if(shade instanceof View) ((View)shade).setVisibility(View.GONE);
                android.graphics.drawable.Drawable fetched=backdrop.getDrawable();
                // Comparing by reference avoids setting the same drawable again on every layout
                // pass.
                if(fetched!=null && fetched!=art.getDrawable()) art.setImageDrawable(fetched);
                clearPanels(container);
            }
        };
        container.setTag(SYNC,sync); sync.run();
        // A single listener instance, so the one added on attach is the one removed on detach.
        final ViewTreeObserver.OnGlobalLayoutListener layout=sync::run;
        // Holds the observer from attach, so removal goes to that same observer if it is still
        // alive.
        final ViewTreeObserver[] observer=new ViewTreeObserver[]{null};
        final Runnable follow=new Runnable(){
            @Override public void run(){
                // Polling stops by itself once the container is detached.
                if(!container.isAttachedToWindow()) return;
                android.graphics.drawable.Drawable fetched=backdrop.getDrawable();
                if(fetched!=null && fetched!=art.getDrawable()) art.setImageDrawable(fetched);
                // Repeats every second to catch backdrop drawable changes between layout passes.
                container.postDelayed(this,1000L);
            }
        };
        View.OnAttachStateChangeListener attachListener=new View.OnAttachStateChangeListener(){
            @Override public void onViewAttachedToWindow(View v){
                observer[0]=container.getViewTreeObserver();
                observer[0].addOnGlobalLayoutListener(layout);
                sync.run(); container.post(follow);
            }
            @Override public void onViewDetachedFromWindow(View v){
                container.removeCallbacks(follow);
                if(observer[0]!=null && observer[0].isAlive())
                    observer[0].removeOnGlobalLayoutListener(layout);
                observer[0]=null;
            }};
        container.addOnAttachStateChangeListener(attachListener);
        // If the container is already attached, the callback will not fire, so it is called
        // directly.
        if(container.isAttachedToWindow()) attachListener.onViewAttachedToWindow(container);
    }

    /** Re-runs the sync registered by attach, if any. */
    static void refresh(View root){
        // Does nothing for a root that never went through attach.
        Object sync=root.getTag(SYNC);
        if(sync instanceof Runnable) ((Runnable)sync).run();
    }

    private static void clearPanels(View view){
        if(!(view instanceof ViewGroup)) return;
        ViewGroup group=(ViewGroup)view;
        // Focusable groups that are not scroll views keep their background, but all children are
        // still visited.
        if(!view.isFocusable() || view instanceof ScrollView
            || view instanceof HorizontalScrollView)
            group.setBackgroundColor(Color.TRANSPARENT);
        for(int i=0;i<group.getChildCount();i++)
            clearPanels(group.getChildAt(i));
    }
}
