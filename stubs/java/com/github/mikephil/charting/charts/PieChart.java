// Stand-in for MPAndroidChart's PieChart: a View that keeps its PieData and draws it as coloured arcs with the centre text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The legend is only handed out for settings and onDraw never draws it, whereas MPAndroidChart
     * draws a legend with the chart.
     */
    private final Legend legend = new Legend();
    private PieData data;
    private String centerText = "";
    private int centerTextColor = Color.BLACK;
    private boolean drawHole = true;
    private float[] extraOffsets = {0, 0, 0, 0};

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Drops the data, so the chart draws empty. */
    public void clear() {
        setData(null);
    }

    public PieData getData() {
        return data;
    }

    public void setCenterText(String text) {
        centerText = text;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Extra space around the pie, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{left, top, right, bottom};
    }

    public Legend getLegend() {
        return legend;
    }

    // The slices are always drawn as percentages of their sum, with a see-through hole, fixed and without
    // animation, and no slice can be selected; these settings change nothing here.
    public void setUsePercentValues(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setHoleColorTransparent(boolean transparent) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void highlightValues(Highlight[] highlights) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + extraOffsets[0] * density;
        float top = getPaddingTop() + extraOffsets[1] * density;
        float right = getWidth() - getPaddingRight() - extraOffsets[2] * density;
        float bottom = getHeight() - getPaddingBottom() - extraOffsets[3] * density;
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        float radius = Math.min(right - left, bottom - top) / 2;
        if (radius <= 0) {
            return;
        }
        // With no data only the centre text is drawn, whereas MPAndroidChart shows its no-data
        // text. Slices here also carry no value labels, which MPAndroidChart draws by default.
        if (data != null && data.getDataSet() != null) {
            PieDataSet set = data.getDataSet();
            List<Entry> entries = set.getYVals();
            List<Integer> colors = set.getColors();
            float total = 0;
            for (Entry entry : entries) {
                total += entry.getVal();
            }
            // With the hole each slice is a thick arc (a ring); without it a full wedge.
            float ring = drawHole ? radius / 2 : radius;
            float r = radius - ring / 2;
            RectF oval = drawHole ? new RectF(cx - r, cy - r, cx + r, cy + r) : new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setStyle(drawHole ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(ring);
            float start = -90;
            for (int i = 0; i < entries.size() && total > 0; i++) {
                float sweep = entries.get(i).getVal() / total * 360;
                paint.setColor(colors.isEmpty() ? Color.GRAY : colors.get(i % colors.size()));
                canvas.drawArc(oval, start, sweep, !drawHole, paint);
                start += sweep;
            }
        }
        if (centerText != null && centerText.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(centerTextColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(14 * density);
            String[] lines = centerText.split("\n");
            float lineHeight = paint.getFontSpacing();
            float y = cy - lineHeight * (lines.length - 1) / 2 - (paint.ascent() + paint.descent()) / 2;
            for (String line : lines) {
                canvas.drawText(line, cx, y, paint);
                y += lineHeight;
            }
        }
    }
}
