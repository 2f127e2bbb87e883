/*
 * Plots a cumulative profit line of all stored notes; in the free build it plots random demo data
 * instead and adds a panel with a button that starts the upgrade flow. onCreate reads every note
 * through DBManager and closes the manager before initChart builds the series, so notes is filled
 * before the chart reads it. initChart and initBuyDialog both add views to the same chart_layout
 * container, and the chart is added first, so the panel is drawn over the graph.
 */
package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

public class ChartActivity extends Activity {

    private static final int TEXT_COLOR = Color.parseColor( "#E0E0E0" );

    private static final int GRID_COLOR = Color.parseColor( "#585858" );

    private static SimpleDateFormat dateFormatter = new SimpleDateFormat( "dd-MM-yy" );

    /**
     * Filled once in onCreate; only initChart reads it, and only in the full version.
     */
    private TableNote[] notes;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.chart );

        // The manager is opened, read and closed before any chart work; after this only the
        // returned array is used.
        final DBManager dbManager = new DBManager( this );
        dbManager.open();
        this.notes = dbManager.getAllNotes();
        dbManager.close();

        initChart();

        if ( !Utili.isFullVersion )
            initBuyDialog();
    }

    private void initBuyDialog() {
        final Resources res = getResources();
        final float density = res.getDisplayMetrics().density;
        final RelativeLayout dialog = new RelativeLayout( this );
        // Converts 275 by 200 dp to pixels, adding 0.5 so the cast rounds to nearest; at density
        // 2.0 this gives 550 by 400 px.
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( (int) ( 275 * density + 0.5f ), (int) (200 * density + 0.5f) );

        dialog.setBackgroundResource( R.drawable.appwidget_bg_clickable );
        lp.addRule( RelativeLayout.CENTER_VERTICAL );
        lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
        // The 20 right margin is in raw pixels and is not scaled by density.
        lp.setMargins( 0, 0, 20, 0 );

        RelativeLayout layout = (RelativeLayout) findViewById( R.id.chart_layout );
        layout.addView( dialog, lp );

        final TextView body = new TextView( this );
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        body.setText( Html.fromHtml( res.getString( R.string.buy_chart ) ) );
        body.setGravity( Gravity.CENTER );
        body.setTextAppearance( this, android.R.attr.textAppearanceSmall );
        // Padding of 15 is also in raw pixels.
        body.setPadding( 15, 15, 15, 15 );
        body.setTextColor( Color.parseColor( "#1F1F1F" ) );
        dialog.addView( body, lp2 );

        final Button btn = new Button( this );
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Utili.launchPremium( ChartActivity.this );
            }
        } );
        btn.setBackgroundResource( R.drawable.bottone_main );
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        btn.setText( R.string.buy_button );
        btn.setTextColor( Color.parseColor( "#C2C2C2" ) );
        btn.setTextAppearance( this, android.R.attr.textAppearanceSmall );
        // Pins the button to the bottom centre of the panel so it stays clear of the wrapped text
        // above it.
        lp3.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
        lp3.addRule( RelativeLayout.CENTER_HORIZONTAL );
        dialog.addView( btn, lp3 );
    }

    private void initChart() {
        GraphViewData[] data = null;
        if ( Utili.isFullVersion ) {
            // Each x is the note's index and each y is the running total of profit up to that
            // note; profits 100, -30 and 50 plot as 100, 70 and 120 at x 0, 1 and 2. An empty
            // notes array gives an empty series.
            data = new GraphViewData[notes.length];

            double sum = 0;
            for ( int i = 0; i < notes.length; i++ ) {
                sum += notes[i].getProfit();
                data[i] = new GraphViewData( i, sum );
            }
        } else {
            // fake demo data
            data = new GraphViewData[151];
            double sum = 0;
            Random random = new Random();
            double rnd;
            for ( int i = 0; i < data.length; i++ ) {
                // Indices 51 to 84 draw steps from -450 to 749, which push the total upward.
                // Elsewhere even indices draw from -700 to 899 and odd ones from -200 to 299, so
                // the demo curve zigzags.
                if ( i > 50 && i < 85 )
                    rnd = random.nextInt( 1200 ) - 450;
                else
                    rnd = i % 2 == 0
                          ? random.nextInt( 1600 ) - 700
                          : random.nextInt( 500 ) - 200;

                sum += rnd;
                data[i] = new GraphViewData( i, sum );
            }
        }
        GraphViewSeries series = new GraphViewSeries( data );

        GraphView graphView = new LineGraphView( this, "" ) {
            @Override
            protected String formatLabel( double value, boolean isValueX ) {
                // X values are whole indices, so they are printed with no decimals; y labels keep
                // the library's default formatting.
                if ( isValueX ) {
                    // format as int
                    return new DecimalFormat( "#" ).format( value );
                } else {
                    return super.formatLabel( value, isValueX );
                }
            }
        };

        graphView.setScalable( true );

        graphView.getGraphViewStyle().setGridColor( GRID_COLOR );
        graphView.getGraphViewStyle().setHorizontalLabelsColor( TEXT_COLOR );
        graphView.getGraphViewStyle().setVerticalLabelsColor( TEXT_COLOR );

        graphView.addSeries( series ); // data

        RelativeLayout layout = (RelativeLayout) findViewById( R.id.chart_layout );
        // The background is set to black so the light label colours and grey grid stay readable.
        layout.setBackgroundColor( getResources().getColor( android.R.color.black ) );
        layout.addView( graphView );
    }

}
