// Stand-in for MPAndroidChart's Legend: takes the legend settings; this stand-in draws no legend.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition { LEFT_OF_CHART_CENTER }

    public enum LegendForm { SQUARE }

    public void setPosition(LegendPosition position) {
    }

    public void setTextColor(int color) {
    }

    public void setTextSize(float size) {
    }

    public void setForm(LegendForm form) {
    }

    public void setFormSize(float size) {
    }

    public void setXEntrySpace(float space) {
    }

    public void setYEntrySpace(float space) {
    }
}
