/*
 * Robolectric tests that go from the home screen into the player list, the table-notes list and
 * the chart. Each test first seeds the database through short-lived DBManager connections, then
 * opens screens by tapping and reads the rows that are laid out. The static Utili.isFullVersion
 * flag decides whether the home buttons open the full screens or the free ones with sample data.
 * On tablet configurations the tests check that side-panel edits reach the list at once but reach
 * the database only when the activity pauses.
 */
package com.bellatro.pokernoteslive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The players and table notes lists, the chart and the buy prompts. */
@RunWith(RobolectricTestRunner.class)
public class ListTest extends TestSupport {

	private static DBManager db() {
		// Every helper opens its own connection and closes it after one call, so no connection
		// stays open while the activities use the database.
		return new DBManager(RuntimeEnvironment.getApplication()).open();
	}

	private static Giocatore addPlayer(int id, String name, String... notes) {
		// The notes are used only when exactly three are given; otherwise three nulls are passed,
		// which Giocatore stores as "". Style entry 1 and the last table "table" are what the
		// email test expects to find in the body.
		Giocatore g = new Giocatore(name, notes.length == 3 ? notes : new String[3], Tag.NESSUNA_TAG, Icona.ICONE_DEFAULT[1], 0, "table", null);
		// A fixed id, so the tests can refer to players by number; the constructor's counter value
		// is overwritten.
		g.setID(id);
		DBManager db = db();
		db.upsertPlayer(g);
		db.close();
		return g;
	}

	private static void addNote(String note, int id, String name, Date date, double buyin, double winloss, double tips) {
		DBManager db = db();
		db.inserisciNota(new TableNote(note, id, name, date, buyin, winloss, tips));
		db.close();
	}

	private static List<String> dbPlayerNames() {
		DBManager db = db();
		List<String> names = new ArrayList<>();
		for (Giocatore g : db.getAllPlayers())
			names.add(g.getNome());
		db.close();
		return names;
	}

	private static TableNote[] dbNotes() {
		DBManager db = db();
		TableNote[] n = db.getAllNotes();
		db.close();
		return n;
	}

	/** Opens the list screen that a home button starts. */
	private static <T extends Activity> T openFromHome(int button, Class<T> cls) {
		LiveTableActivity home = home();
		tap(home.findViewById(button));
		return follow(home, cls);
	}

	/** Opens a started activity keeping its controller, to pause it later. */
	private static <T extends Activity> ActivityController<T> control(Intent next, Class<T> cls) {
		// Checks that the expected screen was started before building it with a controller that
		// the test keeps for pause and recreate.
		assertNotNull("nothing was started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, copy(next)).setup().visible();
		idle();
		return c;
	}

	/** What a new table's Notes menu item asks to start. */
	private static Intent tableNotesRequest() {
		LiveTableActivity home = home();
		tap(home.findViewById(R.id.newtable_btn));
		// Picks the first size in the seats dialog, which is 6 in LiveTableActivity.SIZES.
		dialogItem(0);
		TableActivity table = follow(home, TableActivity.class);
		tap(table.findViewById(R.id.menu_btn));
		popupItem(string(R.string.notedesc));
		// The request is returned without being started, so callers can open it in whatever way
		// they need.
		return shadowOf(table).getNextStartedActivityForResult().intent;
	}

	/** The text of view id in each row the list shows. */
	private static List<String> column(ListView lv, int id) {
		List<String> r = new ArrayList<>();
		// Only rows that are currently laid out are read, not the adapter's full count; this is
		// why the free-list tests use a tall screen to see every row.
		for (int i = 0; i < lv.getChildCount(); i++)
			r.add(((TextView) lv.getChildAt(i).findViewById(id)).getText().toString());
		return r;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tapRow(ListView lv, int pos) {
		lv.performItemClick(lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
		idle();
	}

	/** Types into the EditText of the latest dialog and presses OK. */
	private static void typeInDialog(String s) {
		AlertDialog d = dialog();
		// Every EditText in the dialog gets the same text before OK is pressed.
		for (TextView tv : texts(d.getWindow().getDecorView()))
			if (tv instanceof EditText)
				tv.setText(s);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The activity that from started last, by intent (checked for the action). */
	private static Intent started(Activity from, String action) {
		// Takes the next started intent from the activity's shadow and fails if none is there or
		// its action differs.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", i);
		assertEquals(action, i.getAction());
		return i;
	}

	private static ListView players(Activity a) {
		return a.findViewById(R.id.lista_players);
	}

	private static ListView notes(Activity a) {
		return a.findViewById(R.id.lista_note);
	}

	/** The rows that the tablet list shows highlighted. */
	private static List<Integer> highlighted(ListView lv) {
		List<Integer> r = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (lv.getChildAt(i).getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) lv.getChildAt(i).getBackground()).getColor() == Color.parseColor("#FFBD3E"))
				r.add(i);
		return r;
	}

	// J18
	@Test
	public void playersListedAtoZWithoutSeatedAndEditedThroughPlayerScreen() {
		Utili.isFullVersion = true;
		PlayerListActivity empty = openFromHome(R.id.players_btn, PlayerListActivity.class);
		// On an empty database the list screen shows its empty body and has no list view.
		assertTrue(empty.findViewById(R.id.emptylist_body).isShown());
		assertNull(players(empty));

		Giocatore bob = addPlayer(1, "bob", "gen", "", "");
		// addPlayer stores no tag, so entry 2 is written with a separate update.
		bob.setTag(Tag.getTags(RuntimeEnvironment.getApplication())[2]);
		DBManager db = db();
		db.updatePlayer(bob);
		db.close();
		Giocatore carl = addPlayer(2, "Carl");
		addPlayer(3, "Dan");
		addPlayer(4, "Alice");
		// Carl is seated at the table, so the list below leaves him out and counts 3.
		TableActivity.setPlayers(new Giocatore[] { null, carl });
		LiveTableActivity home = home();
		tap(home.findViewById(R.id.players_btn));
		ActivityController<PlayerListActivity> c = control(shadowOf(home).getNextStartedActivity(), PlayerListActivity.class);
		PlayerListActivity list = c.get();
		// The order puts lower-case "bob" between Alice and Dan.
		assertEquals(Arrays.asList("Alice", "bob", "Dan"), column(players(list), R.id.nome_playerlist));
		assertEquals(string(R.string.playerlist) + " (3)", text(list, R.id.lista_titolo));

		tapRow(players(list), 1);
		Started<PlayerActivity> edit = followForResult(list, PlayerActivity.class);
		assertEquals("bob", text(edit.activity, R.id.nomegiocatoreheader));
		tap(edit.activity.findViewById(R.id.opzioniheader));
		popupItem(string(R.string.namedialogtitle));
		typeInDialog("Bobby");
		tap(edit.activity.findViewById(R.id.opzioniheader));
		popupItem(string(R.string.tagdialogtitle));
		// The first tag entry is expected to leave the name in the no-tag colour, as checked
		// below.
		dialogItem(0);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		tap(edit.activity.findViewById(R.id.donebtn));
		// The edit comes back to the list as a result; the list then shows the new name, the toast
		// and the saved row.
		edit.returnTo(list);
		assertEquals(Arrays.asList("Alice", "Bobby", "Dan"), column(players(list), R.id.nome_playerlist));
		assertEquals(PlayerActivity.COLORE_NOTAG, ((TextView) players(list).getChildAt(1).findViewById(R.id.nome_playerlist)).getCurrentTextColor());
		assertEquals("Bobby " + string(R.string.data_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(dbPlayerNames().contains("Bobby"));

		// The list is recreated while the player screen is open.
		tapRow(players(list), 2);
		edit = followForResult(list, PlayerActivity.class);
		tap(edit.activity.findViewById(R.id.opzioniheader));
		popupItem(string(R.string.namedialogtitle));
		typeInDialog("Danny");
		tap(edit.activity.findViewById(R.id.donebtn));
		// The result reaches a recreated list instance, which still has to show the rename and the
		// toast.
		edit.returnTo(c.recreate().get());
		assertEquals(Arrays.asList("Alice", "Bobby", "Danny"), column(players(c.get()), R.id.nome_playerlist));
		assertEquals("Danny " + string(R.string.data_saved), ShadowToast.getTextOfLatestToast());
	}

	// J19
	@Test
	public void deletePlayers() {
		Utili.isFullVersion = true;
		addPlayer(1, "Ann");
		addPlayer(2, "Ben");
		PlayerListActivity list = openFromHome(R.id.players_btn, PlayerListActivity.class);
		View menu = list.findViewById(R.id.playerlist_menulayout);

		// Remove with nothing checked: a toast, the menu closes, nothing goes
		tap(list.findViewById(R.id.deletebtn));
		assertTrue(menu.isShown());
		tap(menu);
		assertEquals(string(R.string.noplayer), ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isShown());

		tap(list.findViewById(R.id.deletebtn));
		assertEquals(string(R.string.remove), ((TextView) menu.findViewById(R.id.menu_text)).getText().toString());
		// In delete mode the rows become checkable.
		assertTrue(players(list).getChildAt(0) instanceof CheckableRelativeLayout);
		// Checks Ann in row 0 and confirms in the dialog, leaving only Ben in the list, the title
		// count and the database.
		tap(players(list).getChildAt(0));
		tap(menu);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Ben"), column(players(list), R.id.nome_playerlist));
		assertEquals(string(R.string.playerlist) + " (1)", text(list, R.id.lista_titolo));
		assertEquals(Arrays.asList("Ben"), dbPlayerNames());
	}

	// J20
	@Test
	public void emailPlayers() {
		Utili.isFullVersion = true;
		// The middle note is empty, so the email body is expected to list only the General and
		// Post-flop notes.
		addPlayer(1, "Ann", "loose", "", "folds river");
		addPlayer(2, "Ben");
		PlayerListActivity list = openFromHome(R.id.players_btn, PlayerListActivity.class);
		tap(list.findViewById(R.id.emailbtn));
		tap(players(list).getChildAt(0));
		tap(list.findViewById(R.id.playerlist_menulayout));

		// The chooser carries the SEND intent inside EXTRA_INTENT.
		Intent send = started(list, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Name: Ann\nLast table: table\nStyle: Fish\n"));
		assertTrue(body, body.contains("General: loose\n") && body.contains("Post-flop: folds river\n"));
		assertFalse(body, body.contains("Pre-flop") || body.contains("Ben"));
		assertFalse(list.findViewById(R.id.playerlist_menulayout).isShown());
	}

	// J21
	@Test
	@Config(qualifiers = "xlarge-land", shadows = PlayerTest.RealShowDialog.class)
	public void playersOnTabletEditedInSidePanelAndWrittenOnPause() {
		Utili.isFullVersion = true;
		addPlayer(1, "Ann");
		Tag tag = Tag.getTags(RuntimeEnvironment.getApplication())[2];
		Giocatore ben = addPlayer(2, "Ben");
		ben.setTag(tag);
		DBManager db = db();
		db.updatePlayer(ben);
		db.close();
		LiveTableActivity home = home();
		tap(home.findViewById(R.id.players_btn));
		ActivityController<PlayerListActivity> c = control(shadowOf(home).getNextStartedActivity(), PlayerListActivity.class);
		PlayerListActivity list = c.get();
		// On a tablet the side panel opens on the first row without a tap.
		assertEquals("Ann", text(list, R.id.nomegiocatoreheader));

		tap(list.findViewById(R.id.opzioniheader));
		popupItem(string(R.string.namedialogtitle));
		typeInDialog("Annie");
		assertEquals("Annie", text(list, R.id.nomegiocatoreheader));

		TabHost host = list.getTabHost();
		host.setCurrentTabByTag(string(R.string.profile));
		View profile = host.getCurrentView();
		// Five taps on the plus button are expected to show "+3" and to store 3 in profile entry
		// 1.
		for (int i = 0; i < 5; i++)
			tap(profile.findViewById(R.id.hands_plus_btn));
		assertEquals("+3", ((TextView) profile.findViewById(R.id.hands_edit)).getText().toString());

		tap(list.findViewById(R.id.donebtn));
		assertEquals("Annie", column(players(list), R.id.nome_playerlist).get(0));
		// Done updates the list row only; the database still has the old name until the pause
		// below.
		assertTrue(dbPlayerNames().contains("Ann")); // Done alone does not write
		// A note kept with Done, then taken back and kept again, is gone.
		host.setCurrentTabByTag(string(R.string.general));
		EditText general = (EditText) host.getCurrentView();
		general.setText("tilts");
		tap(list.findViewById(R.id.donebtn));
		general.setText("");
		// The note is set, kept, cleared and kept again, so the saved first note is "".
		tap(list.findViewById(R.id.donebtn));

		// Another row: it alone is lit; its tag survives OK without a tap, its new name shows.
		tapRow(players(list), 1);
		// Tapping row 1 moves the highlight, and only that row stays lit.
		assertEquals(Arrays.asList(1), highlighted(players(list)));
		tap(list.findViewById(R.id.opzioniheader));
		popupItem(string(R.string.tagdialogtitle));
		// OK with no tag chosen has to keep Ben's existing tag, checked after the pause.
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		tap(list.findViewById(R.id.opzioniheader));
		popupItem(string(R.string.namedialogtitle));
		typeInDialog("Benny");
		tap(list.findViewById(R.id.donebtn));
		assertEquals(Arrays.asList("Annie", "Benny"), column(players(list), R.id.nome_playerlist));
		// Back on the untagged row, the header loses the tag's colour.
		tapRow(players(list), 0);
		assertEquals(PlayerActivity.COLORE_NOTAG, ((TextView) list.findViewById(R.id.nomegiocatoreheader)).getCurrentTextColor());

		// Pausing writes every side-panel edit; saved[0] and saved[1] assume the database returns
		// Annie before Ben.
		c.pause();
		db = db();
		Giocatore[] saved = db.getAllPlayers();
		db.close();
		assertEquals("Annie", saved[0].getNome());
		assertEquals("", saved[0].getNote()[0]);
		assertEquals(3, saved[0].getProfilo()[1]);
		assertEquals(tag.getNome(), saved[1].getTag().getNome());
	}

	// J22, and J29 through its Buy button; a tall screen shows every row
	@Test
	@Config(qualifiers = "h1000dp")
	public void freePlayersAreFiveSamplesWithBuyButton() {
		// With the flag false the button opens the free screen, which lists five sample players in
		// name order.
		PlayerListFreeActivity list = openFromHome(R.id.players_btn, PlayerListFreeActivity.class);
		assertEquals(Arrays.asList("Artificial Alex", "Daniel", "Ivey", "John The Unreal", "Robbie"),
				column(players(list), R.id.nome_playerlist));
		assertEquals(string(R.string.playerlist) + " (5)", text(list, R.id.lista_titolo));
		ImageView ivey = players(list).getChildAt(2).findViewById(R.id.player_image);
		// Row 2's picture is expected to come from a bundled drawable.
		assertEquals(R.drawable.ivey, shadowOf(ivey.getDrawable()).getCreatedFromResId());

		tap(list.findViewById(R.id.buy_btn));
		assertTrue(started(list, Intent.ACTION_VIEW).getDataString().contains("pokernoteslive.full"));
		// Buy opens the store link and closes the list.
		assertTrue(list.isFinishing());
	}

	// J23
	@Test
	public void notesNewestFirstWithDatesProfitsAndTotalThenEdited() {
		Utili.isFullVersion = true;
		NoteListActivity empty = openFromHome(R.id.notes_btn, NoteListActivity.class);
		assertTrue(empty.findViewById(R.id.emptynotelist_body).isShown());

		Calendar old = Calendar.getInstance();
		old.set(2012, Calendar.NOVEMBER, 20);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Profit is win/loss minus buy-in minus tips: 0 - 850 - 0 gives -850, 300 - 200 - 10 gives
		// 90, and 112.5 - 100 gives 12.5.
		addNote("old", 3, "Old table", old.getTime(), 850, 0, 0);
		addNote("now", 1, "Casino", new Date(), 200, 300, 10);
		addNote("yest", 2, "Bar", yesterday.getTime(), 100, 112.5, 0);
		// The app says "Yesterday" only within the same month
		String yLabel = yesterday.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
				? string(R.string.yesterday) : new SimpleDateFormat("dd-MM-yy").format(yesterday.getTime());

		LiveTableActivity home = home();
		tap(home.findViewById(R.id.notes_btn));
		ActivityController<NoteListActivity> c = control(shadowOf(home).getNextStartedActivity(), NoteListActivity.class);
		NoteListActivity list = c.get();
		ListView lv = notes(list);
		// Three non-breaking spaces separate the date label from the note in each row.
		String sp = "\u00a0\u00a0\u00a0";
		// Newest first: today, then yesterday, then the fixed old date.
		assertEquals(Arrays.asList("Casino", "Bar", "Old table"), column(lv, R.id.nome_notelist));
		assertEquals(Arrays.asList(string(R.string.today) + sp + "now", yLabel + sp + "yest", "20-11-12" + sp + "old"),
				column(lv, R.id.nota_notelist));
		// Rows show two decimals when there is a fraction ("$12.50"), while the total keeps one:
		// 90 + 12.5 - 850 = -747.5.
		assertEquals(Arrays.asList("$90", "$12.50", "$-850"), column(lv, R.id.profit_notelist));
		assertEquals("$-747.5", text(list, R.id.totalprofit));
		assertEquals(string(R.string.tablenotes_title) + " (3)", text(list, R.id.listanote_titolo));

		tapRow(lv, 2);
		Started<TableNotesActivity> edit = followForResult(list, TableNotesActivity.class);
		assertEquals("Old table", text(edit.activity, R.id.tableNameText));
		type(edit.activity, R.id.editNoteText, "edited");
		type(edit.activity, R.id.winloss_text, "1000");
		tap(edit.activity.findViewById(R.id.donebtn));
		edit.returnTo(list);
		assertEquals("20-11-12" + sp + "edited", column(lv, R.id.nota_notelist).get(2));
		// The old table's new win/loss of 1000 minus its 850 buy-in gives 150, so the total
		// becomes 90 + 12.5 + 150 = 252.5.
		assertEquals("$150", column(lv, R.id.profit_notelist).get(2));
		assertEquals("$252.5", text(list, R.id.totalprofit));
		assertEquals(string(R.string.note_saved), ShadowToast.getTextOfLatestToast());
		for (TableNote n : dbNotes())
			if (n.getTableId() == 3) {
				assertEquals("edited", n.getNote());
				assertEquals(1000, n.getWinloss(), 0);
			}

		// The list is recreated while the note screen is open.
		tapRow(lv, 1);
		edit = followForResult(list, TableNotesActivity.class);
		type(edit.activity, R.id.winloss_text, "200");
		tap(edit.activity.findViewById(R.id.donebtn));
		edit.returnTo(c.recreate().get());
		// Bar's win/loss of 200 minus its 100 buy-in gives 100, and the total becomes 90 + 100 +
		// 150 = 340.
		assertEquals("$100", column(notes(c.get()), R.id.profit_notelist).get(1));
		assertEquals("$340", text(c.get(), R.id.totalprofit));
	}

	// J24 (the menu field used to be null here)
	@Test
	public void deleteNotes() {
		Utili.isFullVersion = true;
		// The second note has the later date, so it is row 0, and deleting row 0 leaves table 1.
		addNote("first", 1, "One", new Date(1000000000000L), 0, 10, 0);
		addNote("second", 2, "Two", new Date(1100000000000L), 0, 20, 0);
		NoteListActivity list = openFromHome(R.id.notes_btn, NoteListActivity.class);
		View menu = list.findViewById(R.id.notelist_menulayout);
		tap(list.findViewById(R.id.deletebtn));
		assertEquals(string(R.string.remove), ((TextView) menu.findViewById(R.id.menu_text)).getText().toString());
		tap(notes(list).getChildAt(0));
		tap(menu);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(menu.isShown());
		assertEquals(Arrays.asList("One"), column(notes(list), R.id.nome_notelist));
		assertEquals(string(R.string.tablenotes_title) + " (1)", text(list, R.id.listanote_titolo));
		// The total counts only the remaining note: 10 - 0 - 0.
		assertEquals("$10", text(list, R.id.totalprofit));
		TableNote[] left = dbNotes();
		assertEquals(1, left.length);
		assertEquals(1, left[0].getTableId());
	}

	// J25
	@Test
	public void emailNotes() {
		Utili.isFullVersion = true;
		addNote("first", 1, "One", new Date(1000000000000L), 0, 10, 0);
		addNote("nits everywhere", 2, "Two", new Date(1100000000000L), 200, 350, 0);
		NoteListActivity list = openFromHome(R.id.notes_btn, NoteListActivity.class);
		tap(list.findViewById(R.id.emailbtn));
		tap(notes(list).getChildAt(0));
		tap(list.findViewById(R.id.notelist_menulayout));

		Intent send = started(list, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Two", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		// Buy-in and win/loss appear as entered, and the table name becomes the subject.
		assertTrue(body, body.contains("Buy-in: $200  | Win/loss: $350") && body.contains("Note: nits everywhere"));
		assertFalse(body, body.contains("One"));
	}

	// J26
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletNotesFromTableEditedAndInsertedOnPause() {
		Utili.isFullVersion = true;
		addNote("old", 1, "Old table", new Date(1000000000000L), 0, 10, 0);
		Intent next = tableNotesRequest();
		// The table sent with the request gives the name and table id the list has to show and
		// save under.
		Tavolo tavolo = (Tavolo) next.getSerializableExtra("tavolo");
		ActivityController<NoteListActivity> c = control(next, NoteListActivity.class);
		NoteListActivity list = c.get();

		// The current table comes first, with a label, above the stored notes.
		assertEquals(Arrays.asList(string(R.string.current_table) + " " + tavolo.getNome(), "Old table"),
				column(notes(list), R.id.nome_notelist));
		assertEquals(tavolo.getNome(), text(list, R.id.tableNameText));
		assertTrue(list.findViewById(R.id.editNoteText).isEnabled());
		type(list, R.id.editNoteText, "tablet note");
		type(list, R.id.buyin_text, "200");
		tap(list.findViewById(R.id.donebtn));
		assertEquals(string(R.string.tablenotes_saved), ShadowToast.getTextOfLatestToast());
		// No win/loss yet, so 0 - 200 gives -200.
		assertEquals("$-200", column(notes(list), R.id.profit_notelist).get(0));
		// Another row, with a lone sign left in a field: it alone is lit; back on the table's row,
		// Done shows the new profit.
		type(list, R.id.winloss_text, "-");
		tapRow(notes(list), 1);
		assertEquals(Arrays.asList(1), highlighted(notes(list)));
		tapRow(notes(list), 0);
		type(list, R.id.winloss_text, "50");
		tap(list.findViewById(R.id.donebtn));
		// 50 - 200 gives -150 once the table's row is chosen again.
		assertEquals("$-150", column(notes(list), R.id.profit_notelist).get(0));

		// The table's note exists in the database only after this pause inserts it.
		c.pause();
		TableNote saved = null;
		for (TableNote n : dbNotes())
			if (n.getTableId() == tavolo.getTableId())
				saved = n;
		assertNotNull("table note not inserted", saved);
		assertEquals("tablet note", saved.getNote());
		assertEquals(200, saved.getBuyin(), 0);
		// A later pause updates it and inserts no copy.
		c.resume().pause();
		// The old note plus the table's note, with no duplicate from the second pause.
		assertEquals(2, dbNotes().length);
	}

	// J21 and J26: the lit row, scrolled out of sight, lends its view to another row, which stays
	// unlit and keeps its own player or note when Done is pressed
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletRowsScrolledAwayKeepTheirOwnContent() {
		Utili.isFullVersion = true;
		// Forty players and forty notes, enough for a 2000-pixel scroll to push the lit first row
		// out of view.
		for (int i = 10; i < 50; i++) {
			addPlayer(i, "P" + i);
			addNote("n", i, "T" + i, new Date(1000000000000L + i), 0, 0, 0);
		}
		PlayerListActivity players = openFromHome(R.id.players_btn, PlayerListActivity.class);
		players(players).scrollListBy(2000);
		idle();
		// The lit row's view now shows another row, so nothing on screen is lit.
		assertEquals(Arrays.asList(), highlighted(players(players)));
		tap(players.findViewById(R.id.opzioniheader));
		popupItem(string(R.string.namedialogtitle));
		typeInDialog("Ann");
		tap(players.findViewById(R.id.donebtn));
		// The rename goes to the panel's player, and none of the visible rows takes the new name.
		assertFalse(column(players(players), R.id.nome_playerlist).contains("Ann"));

		NoteListActivity notes = launch(NoteListActivity.class, tableNotesRequest());
		notes(notes).scrollListBy(2000);
		idle();
		type(notes, R.id.tableNameText, "Mine");
		notes.findViewById(R.id.donebtn).performClick(); // checked before a layout rebinds the rows
		assertFalse(column(notes(notes), R.id.nome_notelist).contains("Mine"));
	}

	// J27, and J29 through its Buy button
	@Test
	@Config(qualifiers = "h1000dp")
	public void freeNotesAreThreeSamplesWithBuyBox() {
		// Without the flag the notes list shows three samples and the buy box.
		NoteListActivity list = openFromHome(R.id.notes_btn, NoteListActivity.class);
		assertEquals(Arrays.asList("Bellagio, Las Vegas", "Campione, Italy", "Rio, Las Vegas"),
				column(notes(list), R.id.nome_notelist));
		assertTrue(list.findViewById(R.id.buy_layout).isShown());
		tap(list.findViewById(R.id.buy_btn));
		assertTrue(started(list, Intent.ACTION_VIEW).getDataString().contains("pokernoteslive.full"));
		assertTrue(list.isFinishing());
	}

	private static ChartActivity chartFromNotes() {
		NoteListActivity list = openFromHome(R.id.notes_btn, NoteListActivity.class);
		tap(list.findViewById(R.id.chartbtn));
		return follow(list, ChartActivity.class);
	}

	private static GraphView graph(ChartActivity chart) {
		// The first GraphView among the layout's direct children, or null if there is none.
		ViewGroup layout = chart.findViewById(R.id.chart_layout);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof GraphView)
				return (GraphView) layout.getChildAt(i);
		return null;
	}

	// J28, and J29 through the chart's Buy button
	@Test
	public void chartFullWithoutPromptFreeWithBuyPrompt() {
		Utili.isFullVersion = true;
		addNote("n", 1, "One", new Date(), 0, 10, 0);
		ChartActivity full = chartFromNotes();
		assertNotNull(graph(full));
		// The full version shows the chart with no buy button.
		assertNull(findText(full.findViewById(R.id.chart_layout), string(R.string.buy_button)));

		// Flipped in the middle of the test, so a fresh home opens the free list and its chart.
		Utili.isFullVersion = false;
		ChartActivity free = chartFromNotes();
		assertNotNull(graph(free));
		View root = free.findViewById(R.id.chart_layout);
		boolean prompt = false;
		for (TextView tv : texts(root))
			prompt |= tv.getText().toString().equals(Html.fromHtml(string(R.string.buy_chart)).toString());
		assertTrue("no buy prompt", prompt);
		Button buy = (Button) findText(root, string(R.string.buy_button));
		tap(buy);
		assertTrue(started(free, Intent.ACTION_VIEW).getDataString().contains("pokernoteslive.full"));
	}
}
