// Small stand-in for the GraphView 3.x API used by ChartActivity (not the real library).
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

/** The points of one line, in the order they are joined. */
public class GraphViewSeries {

    final GraphViewData[] values;

    public GraphViewSeries(GraphViewData[] values) {
        this.values = values;
    }
}
