package com.bellatro.pokernoteslive;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the home screen. It records the size it is laid out at, which is the area the table
 * background is scaled to.
 */
public class MeasureLayout extends RelativeLayout {

	private static int altezza, larghezza;

	public MeasureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		larghezza = w;
		altezza = h;
	}

	public static int getAltezza() {
		return altezza;
	}

	public static int getLarghezza() {
		return larghezza;
	}

}
