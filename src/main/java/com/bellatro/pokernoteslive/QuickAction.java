/*
 * Turns each ActionItem into a tappable row of a vertical LinearLayout inside one focusable
 * PopupWindow, which the constructor builds once and every show reuses. Items have to be added
 * before show. The listener field is read only when a row is tapped, so it can be set before or
 * after the items are added.
 */
package com.bellatro.pokernoteslive;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup menu of ActionItems shown beside the view that opened it. Tapping an item closes the
 * popup and tells the listener the item's position and action id.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context context;
	private LinearLayout lista;
	private PopupWindow popup;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
		lista = new LinearLayout(context);
		lista.setOrientation(LinearLayout.VERTICAL);
		popup = new PopupWindow(lista, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#303030")));
		popup.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		// Read before the view is added, so positions run 0, 1, 2 in the order the items were
		// added.
		final int pos = lista.getChildCount();
		// 12 dp in pixels, rounded: at density 1.5 this is 18.5, which the cast makes 18.
		int padding = (int) (12 * Utili.density() + 0.5f);
		TextView tv = new TextView(context);
		tv.setText(item.getTitle());
		tv.setTextColor(Color.WHITE);
		tv.setPadding(padding, padding, padding, padding);
		tv.setCompoundDrawablePadding(padding);
		if (item.getIcon() != null) {
			int dim = (int) (24 * Utili.density() + 0.5f);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to a 24
			// dp square first.
			item.getIcon().setBounds(0, 0, dim, dim);
			tv.setCompoundDrawables(item.getIcon(), null, null, null);
		}
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is closed before the callback runs, whatever the listener then does.
				popup.dismiss();
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, item.getActionId());
			}
		});
		lista.addView(tv);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		popup.showAsDropDown(anchor);
	}

}
