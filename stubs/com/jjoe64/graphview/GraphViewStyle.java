// Small stand-in for the GraphView 3.x API used by ChartActivity (not the real library).
package com.jjoe64.graphview;

import android.graphics.Color;

/** Colours of a GraphView's grid and axis labels. */
public class GraphViewStyle {

    int gridColor = Color.DKGRAY;
    int horizontalLabelsColor = Color.WHITE;
    int verticalLabelsColor = Color.WHITE;

    public void setGridColor(int color) {
        gridColor = color;
    }

    /** Colour of the X axis labels. */
    public void setHorizontalLabelsColor(int color) {
        horizontalLabelsColor = color;
    }

    /** Colour of the Y axis labels. */
    public void setVerticalLabelsColor(int color) {
        verticalLabelsColor = color;
    }
}
