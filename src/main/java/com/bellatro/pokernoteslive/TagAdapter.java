/*
 * Shows tags in a list, letting ArrayAdapter put each tag's name (its toString) in the row and
 * adding a colour icon to the left of that text, chosen by the row's position.
 */
package com.bellatro.pokernoteslive;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TagAdapter extends ArrayAdapter<Tag> {

	private Context context;

	public TagAdapter(Context context, int layoutId, int viewId, Tag[] tags) {
		super(context, layoutId, viewId, tags);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		TextView tv = (TextView) v.findViewById(R.id.nometag);
		int icona = 0;
		// The icon depends only on position, so the tag array must be in this order; positions
		// past 7 get 0, which shows no icon.
		switch (position) {
		case 0:
			icona = R.drawable.tag_none;
			break;
		case 1:
			icona = R.drawable.tagred;
			break;
		case 2:
			icona = R.drawable.taggreen;
			break;
		case 3:
			icona = R.drawable.tagblue;
			break;
		case 4:
			icona = R.drawable.tag_orange;
			break;
		case 5:
			icona = R.drawable.tag_purple;
			break;
		case 6:
			icona = R.drawable.tag_brown;
			break;
		case 7:
			icona = R.drawable.tag_lightblue;
			break;
		}
		tv.setCompoundDrawablesWithIntrinsicBounds(icona, 0, 0, 0);
		final float SCALE = context.getResources().getDisplayMetrics().density;
		// 20 dp of space between the icon and the name, rounded to pixels: 40 px at density 2.
		int padding = (int) (20 * SCALE + 0.5f);
		tv.setCompoundDrawablePadding(padding);
		return v;
	}

}
