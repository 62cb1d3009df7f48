/*
 * Maps a point from a width by height space into a sourceWidth by sourceHeight space, returning
 * null for non-finite input, a size of zero or less, or a point outside [0,width) by [0,height).
 */
package com.valvibex.youtubeplayer;

public final class LegacyTouchTarget {
    public static float[] point(double x, double y, double width, double height, int sourceWidth, int sourceHeight) {
        if(!Double.isFinite(x)||!Double.isFinite(y)||!Double.isFinite(width)||!Double.isFinite(height)||
                width<=0||height<=0||sourceWidth<=0||sourceHeight<=0||x<0||y<0||x>=width||y>=height)return null;
        // For example, the point (28,28) in a 400 by 300 space maps to (134.4, 100.8) in a 1920 by
        // 1080 space.
        return new float[]{(float)(x*sourceWidth/width),(float)(y*sourceHeight/height)};
    }
}
