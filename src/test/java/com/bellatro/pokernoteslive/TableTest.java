package com.bellatro.pokernoteslive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class TableTest extends TestSupport {

	static TableActivity newTable(int size) {
		LiveTableActivity home = home();
		tap(home.findViewById(R.id.newtable_btn));
		dialogItem(java.util.Arrays.asList(6, 8, 9, 10).indexOf(size));
		return follow(home, TableActivity.class);
	}

	static int emptySeats(TableActivity table) {
		RelativeLayout layout = table.findViewById(R.id.tablelayout);
		int n = 0;
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof Button && layout.getChildAt(i).getId() >= 1 && layout.getChildAt(i).getId() <= 10)
				n++;
		return n;
	}

	@Test
	public void homeOffersResumeOnlyWithASavedTable() {
		LiveTableActivity home = home();
		assertEquals(View.GONE, home.findViewById(R.id.resume_btn).getVisibility());
		assertTrue(home.findViewById(R.id.players_btn).isShown());
		assertTrue(home.findViewById(R.id.notes_btn).isShown());
	}

	@Test
	public void newTableShowsItsEmptySeats() {
		for (int size : new int[] { 6, 8, 9, 10 }) {
			TableActivity table = newTable(size);
			assertEquals(size, emptySeats(table));
		}
	}

	@Test
	public void heroThenPlayer() {
		TableActivity table = newTable(6);
		tap(table.findViewById(1));
		assertTrue(table.findViewById(1) instanceof ImageView);
		tap(table.findViewById(2));
		PlayerView pv = (PlayerView) table.findViewById(2);
		assertEquals(string(R.string.player) + " 1", pv.getPlayer().getNome());
	}
}
