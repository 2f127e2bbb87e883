// Small stand-in for the GraphView 3.x API used by ChartActivity (not the real library).
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart view: draws a grid, five labels per axis and every added series, scaled to fit the
 * view. Subclasses decide how a series is drawn.
 */
public abstract class GraphView extends View {

    private static final int LABELS = 5;

    /** One data point. */
    public static class GraphViewData {
        final double x;
        final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private final String title;
    private final GraphViewStyle style = new GraphViewStyle();
    private final List<GraphViewSeries> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat labelFormat = new DecimalFormat("#.#");
    private boolean scalable;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title == null ? "" : title;
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    /** Kept only; this stand-in does not zoom or scroll. */
    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        invalidate();
    }

    /** Returns the text of an axis label; override to change the number format. */
    protected String formatLabel(double value, boolean isValueX) {
        return labelFormat.format(value);
    }

    /** Draws one series whose points are already in view coordinates. */
    protected abstract void drawSeries(Canvas canvas, float[] xs, float[] ys);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Value range over all series; an empty chart shows 0..1 and a flat range is widened.
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                minX = Math.min(minX, d.x);
                maxX = Math.max(maxX, d.x);
                minY = Math.min(minY, d.y);
                maxY = Math.max(maxY, d.y);
            }
        }
        if (minX > maxX) {
            minX = 0;
            maxX = 1;
            minY = 0;
            maxY = 1;
        }
        if (maxX == minX) maxX = minX + 1;
        if (maxY == minY) {
            minY -= 1;
            maxY += 1;
        }

        String[] xLabels = new String[LABELS];
        String[] yLabels = new String[LABELS];
        float yLabelWidth = 0;
        for (int i = 0; i < LABELS; i++) {
            xLabels[i] = formatLabel(minX + (maxX - minX) * i / (LABELS - 1), true);
            yLabels[i] = formatLabel(minY + (maxY - minY) * i / (LABELS - 1), false);
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(yLabels[i]));
        }

        // Plot area, leaving room for the labels on the left and bottom (and the title on top).
        float text = paint.getTextSize();
        float pad = text / 2;
        float left = yLabelWidth + 2 * pad;
        float top = title.isEmpty() ? text : 2.5f * text;
        float right = getWidth() - Math.max(pad, paint.measureText(xLabels[LABELS - 1]) / 2);
        float bottom = getHeight() - text - 2 * pad;
        float w = right - left;
        float h = bottom - top;
        if (w <= 0 || h <= 0) return;

        if (!title.isEmpty()) {
            paint.setColor(style.horizontalLabelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, getWidth() / 2f, 1.25f * text, paint);
        }

        for (int i = 0; i < LABELS; i++) {
            float gx = left + w * i / (LABELS - 1);
            float gy = bottom - h * i / (LABELS - 1);
            paint.setColor(style.gridColor);
            canvas.drawLine(gx, top, gx, bottom, paint);
            canvas.drawLine(left, gy, right, gy, paint);
            paint.setColor(style.horizontalLabelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xLabels[i], gx, getHeight() - pad, paint);
            paint.setColor(style.verticalLabelsColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(yLabels[i], left - pad, gy + text / 3, paint);
        }

        for (GraphViewSeries s : series) {
            int n = s.values.length;
            float[] xs = new float[n];
            float[] ys = new float[n];
            for (int i = 0; i < n; i++) {
                xs[i] = (float) (left + (s.values[i].x - minX) / (maxX - minX) * w);
                ys[i] = (float) (bottom - (s.values[i].y - minY) / (maxY - minY) * h);
            }
            drawSeries(canvas, xs, ys);
        }
    }
}
