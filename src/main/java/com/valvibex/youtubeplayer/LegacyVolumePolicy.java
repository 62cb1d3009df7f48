/*
 * Does integer volume arithmetic on a 0..max scale, with steps and readings expressed as
 * percentages of max.
 */
package com.valvibex.youtubeplayer;

public final class LegacyVolumePolicy {
    private LegacyVolumePolicy() { }
    public static int target(int current,int max,int delta){
        if(max<=0)return 0;
        // Rounds delta percent of max, but never below 1 for a non-zero delta. For example, max 15
        // with delta 5 gives round(0.75), which is 1.
        int step=delta==0?0:Math.max(1,(int)Math.round(max*Math.abs((double)delta)/100d));
        // Adds in long to avoid int overflow, then clamps the result to 0..max.
        return (int)Math.max(0,Math.min(max,(long)current+(delta<0?-step:step)));
    }
    public static int percent(int value,int max){
        // Clamps before scaling, so value 7 with max 15 gives 47, and a non-positive max gives 0.
        return max>0?(int)Math.round(Math.max(0,Math.min(max,value))*100d/max):0;
    }
}
