// Small stand-in for the GraphView 3.x API used by ChartActivity (not the real library).
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/** A GraphView that joins each series' points with a line. */
public class LineGraphView extends GraphView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineGraphView(Context context, String title) {
        super(context, title);
        linePaint.setColor(Color.rgb(0, 119, 204));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void drawSeries(Canvas canvas, float[] xs, float[] ys) {
        if (xs.length == 0) return;
        if (xs.length == 1) {
            canvas.drawPoint(xs[0], ys[0], linePaint);
            return;
        }
        path.reset();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < xs.length; i++) path.lineTo(xs[i], ys[i]);
        canvas.drawPath(path, linePaint);
    }
}
