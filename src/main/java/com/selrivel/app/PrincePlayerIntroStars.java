/*
 * Converts an item's "rating" string into a star count in half steps and draws that many
 * five-pointed gold stars side by side. Each star fills a square as tall as the drawing area. The
 * View and the Drawable overlay both call the same static painter, so they render identically.
 */
package com.selrivel.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONObject;

/** Gold rating stars, read from an item's JSONObject ("rating"
 *  string). */
final class PrincePlayerIntroStars extends View {
    private static final int GOLD = 0xFFFFC21A;
    static final int KEY = R.id.prince_intro_stars;
    /**
     * A value of -1 draws nothing: full becomes -1 and the paint loop runs zero times.
     */
    private final float stars;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();

    /** rating "4.3" → 4.5 (half steps); "6.2" → 3.0 (10-point /2);
     *  0/blank/unparsable → -1 (hidden). Comma decimals are accepted. */
    static float stars(JSONObject metadata){
        if(metadata==null)return -1;
        String text=metadata.optString("rating","");
        // The literal text "null" is treated the same as a missing rating.
        if(text.isEmpty()||"null".equals(text))return -1;
        double value;
        try{value=Double.parseDouble(text.replace(',','.').trim());}
        catch(NumberFormatException ignored){return -1;}
        if(value<=0)return -1;
        // Values above 10 still clamp to 5 after halving: "12" becomes 6 and then 5.
        if(value>5)value/=2.0; // 10-point scale
        value=Math.min(5.0,value);
        // Rounds to the nearest half: 3.7 gives 7.4, which rounds to 7, giving 3.5.
        return (float)(Math.round(value*2.0)/2.0);
    }

    PrincePlayerIntroStars(Context context,float stars){
        super(context); this.stars=stars; paint.setColor(GOLD);
        // KEY tag marks this view as a star row.
        setTag(KEY,Boolean.TRUE);
        // Never a focus stop.
        setFocusable(false);
    }
    float count(){return stars;}

    @Override protected void onDraw(Canvas canvas){
        paint(canvas,paint,star,stars,getHeight());
    }
    /** Shared star geometry for the view and the overlay. */
    private static void paint(Canvas canvas,Paint paint,Path star,
            float stars,float size){
        if(size<=0f)return;
        // Example: 3.5 gives full 3 and half true, so count is 4 and the fourth star is clipped.
        int full=(int)stars;
        boolean half=stars-full>=0.5f;
        int count=full+(half?1:0);
        for(int i=0;i<count;i++){
            canvas.save();
            // Each star occupies a size×size square, so the row is count*size wide.
            canvas.translate(i*size,0);
            // Last star on a half rating shows only its left half.
            if(half && i==count-1)canvas.clipRect(0,0,size/2f,size);
            star.reset();
            // An outer radius of 0.48 leaves a small margin in the square; an inner radius of 0.45
            // of the outer sets how deep the points are cut.
            float cx=size/2f,cy=size/2f,outer=size*0.48f,inner=outer*0.45f;
            // Ten vertices alternate between outer and inner radius, 36° apart, starting straight
            // up at -π/2.
            for(int p=0;p<10;p++){
                double angle=-Math.PI/2+p*Math.PI/5;
                float radius=(p%2==0)?outer:inner;
                float x=cx+(float)Math.cos(angle)*radius;
                float y=cy+(float)Math.sin(angle)*radius;
                if(p==0)star.moveTo(x,y);else star.lineTo(x,y);
            }
            star.close();
            canvas.drawPath(star,paint);
            // Restoring undoes this star's translate and clip before the next one.
            canvas.restore();
        }
    }

    /** Drawable form of the same star row. */
    static final class Overlay extends Drawable {
        private final float stars;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path star = new Path();
        Overlay(float stars){this.stars=stars;paint.setColor(GOLD);}
        @Override public void draw(Canvas canvas){
            canvas.save();
            // The painter draws from the origin, so it is shifted to the bounds; the bounds height
            // sets the star size and the width is not used.
            canvas.translate(getBounds().left,getBounds().top);
            paint(canvas,paint,star,stars,getBounds().height());
            canvas.restore();
        }
        @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}
        @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);}
        /**
         * Translucent because the pixels around the stars are left untouched.
         */
        @Override public int getOpacity(){return android.graphics.PixelFormat.TRANSLUCENT;}
    }
}
