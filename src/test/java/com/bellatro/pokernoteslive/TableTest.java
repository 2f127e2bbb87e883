/*
 * Exercises TableActivity under Robolectric on a landscape screen: tables of each size, seating,
 * moving and removing players, naming and theming the table, menus, table notes, resume from the
 * saved table file, the rating prompt and the hint box. newTable taps the home button and picks a
 * size, open builds the started TableActivity and keeps its controller in lastTable, and leave
 * pauses, stops and destroys it as a user leaving does. resume reopens the saved table from the
 * home screen. db(), nextTableId() and notes() read DBManager directly and close each connection
 * after use.
 */
package com.bellatro.pokernoteslive;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class TableTest extends TestSupport {

	/** The last table opened, to leave it (pause, stop, destroy) as a user does. */
	static ActivityController<TableActivity> lastTable;

	/**
	 * Opens from a new home screen; the overload takes a home so one test can open several tables
	 * from it.
	 */
	static TableActivity newTable(int size) {
		return newTable(home(), size);
	}

	static TableActivity newTable(LiveTableActivity home, int size) {
		tap(home.findViewById(R.id.newtable_btn));
		// The size dialog lists 6, 8, 9 and 10 in that order, so size 8 picks item 1; a size not
		// in the list gives -1.
		dialogItem(Arrays.asList(6, 8, 9, 10).indexOf(size));
		return open(home);
	}

	/** Opens the table that home started, keeping its controller. */
	static TableActivity open(LiveTableActivity home) {
		// The intent home recorded is taken off its started list; the table is built from a copy
		// of it, set up and made visible, and idle runs posted work.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(TableActivity.class.getName(), next.getComponent().getClassName());
		lastTable = Robolectric.buildActivity(TableActivity.class, copy(next)).setup().visible();
		idle();
		return lastTable.get();
	}

	static TableActivity resume() {
		LiveTableActivity home = home();
		// Home hides this button when no table was saved, so it must be visible before the tap.
		assertEquals(View.VISIBLE, home.findViewById(R.id.resume_btn).getVisibility());
		tap(home.findViewById(R.id.resume_btn));
		return open(home);
	}

	static void leave() {
		lastTable.pause().stop().destroy();
		idle();
	}

	static int emptySeats(TableActivity table) {
		RelativeLayout layout = table.findViewById(R.id.tablelayout);
		int n = 0;
		// An empty seat is a Button with a seat id from 1 to 10; seated players are PlayerViews
		// and the hero an ImageView, so neither is counted.
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof Button && layout.getChildAt(i).getId() >= 1 && layout.getChildAt(i).getId() <= 10)
				n++;
		return n;
	}

	static int tableId(TableActivity table) {
		// Gives -1 when the intent carries no newTableId.
		return table.getIntent().getIntExtra("newTableId", -1);
	}

	/** Hero on seat 1, a new player on seat 2. */
	static PlayerView seatHeroAndPlayer(TableActivity table) {
		tap(table.findViewById(1));
		tap(table.findViewById(2));
		return (PlayerView) table.findViewById(2);
	}

	static void typeInDialog(String text) {
		// Every EditText in the dialog gets the same text before OK, so this is for one-field
		// dialogs.
		for (TextView tv : texts(dialog().getWindow().getDecorView()))
			if (tv instanceof EditText)
				tv.setText(text);
		dialogButton(BUTTON_POSITIVE);
	}

	/** Tap the player, Name in PlayerActivity's popup, then Done: the player is stored in the DB. */
	static void renamePlayer(TableActivity table, PlayerView pv, String name) {
		tap(pv.getChildAt(0));
		Started<PlayerActivity> p = followForResult(table, PlayerActivity.class);
		tap(p.activity.findViewById(R.id.opzioniheader));
		popupItem(string(R.string.namedialogtitle));
		typeInDialog(name);
		tap(p.activity.findViewById(R.id.donebtn));
		p.returnTo(table);
	}

	static void menu(TableActivity table, int item) {
		tap(table.findViewById(R.id.menu_btn));
		popupItem(string(item));
	}

	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.nometavolo)).getText().toString();
	}

	static DBManager db() {
		return new DBManager(RuntimeEnvironment.getApplication()).open();
	}

	static int nextTableId() {
		DBManager db = db();
		// A new table takes the stored counter plus one, as newTableShowsItsEmptySeats checks.
		int id = db.getContIdTavoli() + 1;
		db.close();
		return id;
	}

	static TableNote[] notes() {
		DBManager db = db();
		TableNote[] rows = db.getAllNotes();
		db.close();
		return rows;
	}

	@Test
	public void homeOffersResumeOnlyWithASavedTable() {
		LiveTableActivity home = home();
		assertEquals(View.GONE, home.findViewById(R.id.resume_btn).getVisibility());
		assertTrue(home.findViewById(R.id.newtable_btn).isShown());
		assertTrue(home.findViewById(R.id.players_btn).isShown());
		assertTrue(home.findViewById(R.id.notes_btn).isShown());
	}

	@Test
	public void newTableShowsItsEmptySeats() {
		// No note is written for any of these tables, so each expects the counter plus one again.
		for (int size : new int[] { 6, 8, 9, 10 }) {
			TableActivity table = newTable(size);
			assertEquals(size, emptySeats(table));
			assertEquals(nextTableId(), tableId(table));
		}
	}

	@Implements(Geocoder.class)
	public static class RomeGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.US);
			a.setLocality("Rome");
			return Collections.singletonList(a);
		}
	}

	@Test
	@Config(shadows = RomeGeocoder.class)
	public void locationNamesTheTable() {
		TableActivity table = newTable(6);
		// With a fix the title starts with the locality and a comma; with null it starts with the
		// table string.
		assertNamed(table, new Location("network"), "Rome, ");
		assertNamed(table, null, string(R.string.table) + " ");
		// Without a network provider LocationFinder reports at once, while onCreate runs.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.removeProvider(LocationManager.NETWORK_PROVIDER);
		table = newTable(8);
		assertEquals(8, emptySeats(table));
		assertTrue(title(table), title(table).startsWith(string(R.string.table) + " "));
	}

	static void assertNamed(TableActivity table, Location fix, String prefix) {
		// The title holds the time of notification, so the expected text is formed both before and
		// after; a minute turning over between the two still matches one of them.
		SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yy HH:mm");
		String before = prefix + f.format(new Date());
		table.notifyLocationCompleted(fix); // as LocationFinder does after its 20 s
		idle();
		String name = title(table);
		assertTrue(name, name.equals(before) || name.equals(prefix + f.format(new Date())));
	}

	@Test
	public void newTableIsEmptyOverAStoredTableWithoutNotes() {
		LiveTableActivity home = home();
		TableActivity first = newTable(home, 6);
		seatHeroAndPlayer(first);
		leave();
		// No note row was saved, so the stored table's id is getContIdTavoli()+1 again.
		assertEquals(nextTableId(), tableId(first));
		TableActivity table = newTable(home, 6);
		assertEquals(6, emptySeats(table));
		// Slot 0 of the static player array holds the first seated player; null shows the new
		// table carried over none.
		assertNull(TableActivity.getPlayers()[0]);
	}

	@Test
	public void heroThenPlayer() {
		TableActivity table = newTable(6);
		tap(table.findViewById(1));
		// Seat 1's first tap makes it the hero's ImageView; a later tap on the hero opens
		// TableNotesActivity.
		assertTrue(table.findViewById(1) instanceof ImageView);
		tap(table.findViewById(2));
		PlayerView pv = (PlayerView) table.findViewById(2);
		assertEquals(string(R.string.player) + " 1", pv.getPlayer().getNome());
		tap(table.findViewById(1));
		followForResult(table, TableNotesActivity.class);
	}

	@Test
	public void removePlayer() {
		TableActivity table = newTable(6);
		longPress(seatHeroAndPlayer(table).getChildAt(0));
		popupItem(string(R.string.remove));
		// Removing needs the confirmation; the seat then turns back into an empty Button.
		dialogButton(BUTTON_POSITIVE);
		assertTrue(table.findViewById(2) instanceof Button);
		assertEquals(5, emptySeats(table));
		assertNull(TableActivity.getPlayers()[0]);
	}

	@Test
	public void movePlayer() {
		TableActivity table = newTable(6);
		PlayerView pv = seatHeroAndPlayer(table);
		longPress(pv.getChildAt(0));
		popupItem(string(R.string.move));
		// After Move, tapping an empty seat moves the PlayerView itself: its id becomes 3 and seat
		// 2 is a Button again.
		tap(table.findViewById(3));
		assertEquals(3, pv.getId());
		assertTrue(table.findViewById(2) instanceof Button);
		assertSame(TableActivity.getPlayers()[0], ((PlayerView) table.findViewById(3)).getPlayer());
		// The hero moves too: a long press lights the empty seats.
		longPress(table.findViewById(1));
		tap(table.findViewById(4));
		assertTrue(table.findViewById(4) instanceof ImageView);
		assertTrue(table.findViewById(1) instanceof Button);
		leave();
		TableActivity resumed = resume();
		// The moved hero and player are still on seats 4 and 3 after leave and resume.
		assertTrue(resumed.findViewById(4) instanceof ImageView);
		assertTrue(resumed.findViewById(3) instanceof PlayerView);
	}

	@Test
	public void renameTable() {
		TableActivity table = newTable(6);
		renamePlayer(table, seatHeroAndPlayer(table), "Phil");
		DBManager db = db();
		// A note row for this table is inserted so the rename has a note to update.
		db.inserisciNota(new TableNote(tableId(table), ""));
		db.close();
		menu(table, R.string.table_name);
		// One rename reaches the title, the stored player's getUltimoTavolo and the note's table
		// name.
		typeInDialog("Bellagio");
		assertEquals("Bellagio", title(table));
		db = db();
		assertEquals("Bellagio", db.getAllPlayers()[0].getUltimoTavolo());
		db.close();
		assertEquals("Bellagio", notes()[0].getTableName());
		leave();
		assertEquals("Bellagio", title(resume()));
	}

	static int centrePixel(View layout) {
		// Samples the background bitmap at its centre, compared with the centre pixel of
		// tavolo_blue.
		Bitmap b = ((BitmapDrawable) layout.getBackground()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void blueThemeShowsTheBlueTable() {
		// Green is set first so the table starts with a background other than blue.
		LiveTableActivity.setTemaSelezionato(TableActivity.GREEN_THEME);
		TableActivity table = newTable(6);
		View layout = table.findViewById(R.id.tablelayout);
		Bitmap b = BitmapFactory.decodeResource(table.getResources(), R.drawable.tavolo_blue);
		int blue = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		assertNotEquals(blue, centrePixel(layout));
		menu(table, R.string.theme);
		ListView list = dialog().getListView();
		// The theme list is searched by label, so where "Blue" sits does not matter; OK then
		// applies it.
		for (int i = 0; i < list.getCount(); i++)
			if ("Blue".equals(list.getAdapter().getItem(i)))
				dialogItem(i);
		dialogButton(BUTTON_POSITIVE);
		assertEquals(blue, centrePixel(layout));
	}

	@Test
	public void tableNotesFromMenu() {
		TableActivity table = newTable(6);
		menu(table, R.string.notedesc);
		Started<TableNotesActivity> notes = followForResult(table, TableNotesActivity.class);
		((TextView) notes.activity.findViewById(R.id.editNoteText)).setText("Loose table");
		((TextView) notes.activity.findViewById(R.id.buyin_text)).setText("200");
		((TextView) notes.activity.findViewById(R.id.winloss_text)).setText("12,5");
		// "12,5" has a comma, so Done refuses it with "Invalid number" and the activity stays
		// open.
		tap(notes.activity.findViewById(R.id.donebtn)); // not a number: an error, the screen stays
		assertFalse(notes.activity.isFinishing());
		assertEquals("Invalid number", shadowOf(dialog()).getTitle().toString());
		((TextView) notes.activity.findViewById(R.id.winloss_text)).setText("350");
		// One tap on tips makes tips 1, as the stored row shows.
		tap(notes.activity.findViewById(R.id.tips_btn));
		tap(notes.activity.findViewById(R.id.donebtn));
		notes.returnTo(table);
		TableNote[] rows = notes();
		assertEquals(1, rows.length);
		assertEquals("Loose table", rows[0].getNote());
		assertEquals(tableId(table), rows[0].getTableId());
		assertEquals(200, rows[0].getBuyin(), 0);
		assertEquals(350, rows[0].getWinloss(), 0);
		assertEquals(1, rows[0].getTips(), 0);
		assertEquals(string(R.string.tablenotes_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tableNotesOnATabletOpenTheNoteList() {
		TableActivity table = newTable(6);
		// A null location sets the final title before the list shows the current table under it.
		table.notifyLocationCompleted(null);
		idle();
		menu(table, R.string.notedesc);
		NoteListActivity list = followForResult(table, NoteListActivity.class).activity;
		String row = string(R.string.current_table) + " " + title(table);
		assertNotNull(row, findText(list.getWindow().getDecorView(), row));
	}

	@Test
	public void oddsCalculatorFromMenu() {
		TableActivity table = newTable(6);
		menu(table, R.string.odds_calculator);
		Intent odds = shadowOf(table).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, odds.getAction());
		// The odds calculator opens a VIEW intent whose data contains "odds".
		assertTrue(odds.getDataString().contains("odds"));
	}

	@Test
	public void ratePromptThreeDaysAfterTheFirstStart() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TableActivity", Context.MODE_PRIVATE);
		// The first start only stores rating 1 and the date, with no prompt.
		newTable(6); // first start: only records the date
		assertEquals(1, prefs.getInt("rating", -1));
		// Four days back is 4 x 86,400,000 ms, more than the three days the next start needs.
		prefs.edit().putString("last date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 4 * 86400000L))).commit();
		TableActivity table = newTable(6);
		// Only real time passes the app's Timer delay; idle then runs what it posted on the main
		// thread.
		Thread.sleep(10500); // the app's real Timer waits 10 s
		idle();
		Set<Dialog> prompts = new HashSet<>();
		// A set counts distinct prompt dialogs, so one means only the later start asked.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && string(R.string.rate).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				prompts.add(d);
		assertEquals("only the later start prompts", 1, prompts.size());
		dialogButton(BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, shadowOf(table).getNextStartedActivity().getAction());
		// Accepting opens a VIEW intent and sets rating to 0.
		assertEquals(0, prefs.getInt("rating", -1));
	}

	@Test
	public void resumeBringsBackSeatsPlayersAndHero() throws Exception {
		// Only the hero sits, so after resume seat 1 is the hero and 5 seats are empty.
		tap(newTable(6).findViewById(1)); // the hero alone
		leave();
		TableActivity table = resume();
		assertTrue(table.findViewById(1) instanceof ImageView);
		assertEquals(5, emptySeats(table));
		// Table notes first, then two players.
		menu(table, R.string.notedesc);
		Started<TableNotesActivity> notes = followForResult(table, TableNotesActivity.class);
		((TextView) notes.activity.findViewById(R.id.buyin_text)).setText("200");
		tap(notes.activity.findViewById(R.id.donebtn));
		notes.returnTo(table);
		tap(table.findViewById(2));
		renamePlayer(table, (PlayerView) table.findViewById(2), "Phil");
		tap(table.findViewById(3));
		leave();
		TableActivity resumed = resume();
		assertTrue(resumed.findViewById(1) instanceof ImageView);
		assertNotNull(findText(resumed.findViewById(2), "Phil"));
		assertTrue(resumed.findViewById(3) instanceof PlayerView);
		// Hero, Phil and the new player fill three of the six seats.
		assertEquals(3, emptySeats(resumed));
		leave();
		// An unreadable table file: the error, then the table closes.
		Files.write(RuntimeEnvironment.getApplication().getFileStreamPath(TableActivity.FILE_TAVOLO).toPath(), new byte[] { 1 });
		TableActivity broken = resume();
		assertEquals(string(R.string.error_loading_table), shadowOf(dialog()).getMessage().toString());
		dialogButton(BUTTON_POSITIVE);
		assertTrue(broken.isFinishing());
		leave();
	}

	@Test
	public void optionsMenu() {
		TableActivity table = newTable(6);
		// A PopupMenu's Menu is just a container here; onCreateOptionsMenu fills it with the
		// table's four entries in order.
		Menu menu = new PopupMenu(table, table.findViewById(R.id.menu_btn)).getMenu();
		table.onCreateOptionsMenu(menu);
		assertEquals(string(R.string.table_name), menu.getItem(0).getTitle().toString());
		assertEquals(string(R.string.theme), menu.getItem(1).getTitle().toString());
		assertEquals(string(R.string.notedesc), menu.getItem(2).getTitle().toString());
		assertEquals(string(R.string.odds_calculator), menu.getItem(3).getTitle().toString());
		// Each item is selected by its menu id: name and theme open dialogs, notes starts
		// TableNotesActivity, odds a VIEW intent.
		table.onOptionsItemSelected(menu.findItem(R.id.nomemenu));
		assertEquals(string(R.string.tablenamedialogtitle), shadowOf(dialog()).getTitle().toString());
		table.onOptionsItemSelected(menu.findItem(R.id.temamenu));
		assertEquals(string(R.string.tablethemedialogtitle), shadowOf(dialog()).getTitle().toString());
		table.onOptionsItemSelected(menu.findItem(R.id.notemenu));
		assertEquals(TableNotesActivity.class.getName(), shadowOf(table).getNextStartedActivityForResult().intent.getComponent().getClassName());
		table.onOptionsItemSelected(menu.findItem(R.id.oddsmenu));
		assertEquals(Intent.ACTION_VIEW, shadowOf(table).getNextStartedActivity().getAction());
	}
	// Needs the TableActivity theme without action bar (J14 fault).
	static String hint(TableActivity table) {
		View box = table.findViewById(R.id.casellainit);
		// null when the hint box is absent, as after hints are disabled.
		return box == null ? null : ((TextView) box.findViewById(R.id.testoinit)).getText().toString();
	}

	static String hints(int i) {
		// Hints are HTML strings; fromHtml then toString gives the plain text the box shows.
		return Html.fromHtml(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.hints)[i]).toString();
	}

	@Test
	public void hintsAdvanceAndCanBeDisabled() {
		// Each new table shows the next hint: the first table hint 0, the second hint 1, and Next
		// hint moves on to 2.
		assertEquals(hints(0), hint(newTable(6)));
		TableActivity table = newTable(6);
		assertEquals(hints(1), hint(table));
		longPress(table.findViewById(R.id.casellainit));
		popupItem(string(R.string.next_hint));
		assertEquals(hints(2), hint(table));
		longPress(table.findViewById(R.id.casellainit));
		// Disabling, once confirmed, removes the box from this table and from the tables opened
		// after it.
		popupItem(string(R.string.disable_hints));
		dialogButton(BUTTON_POSITIVE);
		assertNull(hint(table));
		assertNull(hint(newTable(6)));
	}

	// Needs notifyLocationCompleted to touch only its own table's players (J1 fault).
	@Test
	public void lateLocationOfALeftTableLeavesTheNextTableAlone() {
		LiveTableActivity home = home();
		TableActivity left = newTable(home, 6);
		leave();
		TableActivity table = newTable(home, 6);
		renamePlayer(table, seatHeroAndPlayer(table), "Phil");
		left.notifyLocationCompleted(null); // the left table's LocationFinder, 20 s after it opened
		idle();
		DBManager db = db();
		// The new table's player keeps an empty last-table value, so the left table's late naming
		// wrote nothing to it.
		assertEquals("", db.getAllPlayers()[0].getUltimoTavolo());
		db.close();
	}
}
