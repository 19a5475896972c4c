// Stand-in for MPAndroidChart's ColorTemplate: a few colour palettes for chart slices.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * The five palettes hold other colours than MPAndroidChart's palettes of the same names; only
 * getHoloBlue gives the library's value.
 */
public class ColorTemplate {
    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(120, 200, 160), Color.rgb(240, 200, 100), Color.rgb(230, 130, 110), Color.rgb(130, 170, 220), Color.rgb(190, 150, 210)};
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(230, 80, 120), Color.rgb(250, 150, 40), Color.rgb(250, 220, 60), Color.rgb(80, 190, 90), Color.rgb(50, 150, 220)};
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(200, 40, 60), Color.rgb(250, 120, 0), Color.rgb(240, 190, 0), Color.rgb(60, 160, 60), Color.rgb(40, 90, 180)};
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(200, 230, 230), Color.rgb(140, 200, 200), Color.rgb(90, 160, 170), Color.rgb(50, 110, 130), Color.rgb(30, 70, 90)};
    public static final int[] PASTEL_COLORS = {
            Color.rgb(160, 120, 170), Color.rgb(190, 160, 140), Color.rgb(150, 190, 200), Color.rgb(200, 190, 150), Color.rgb(170, 200, 140)};

    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
