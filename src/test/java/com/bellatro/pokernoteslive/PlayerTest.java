/*
 * Drives PlayerActivity under Robolectric on a landscape 640x360 dp screen and checks what its
 * edits leave on the seat's PlayerView and in DBManager's player rows. Each test builds a table
 * from the home screen through the TestSupport helpers and opens a seated player. table() seats
 * players, edit() taps a seat and follows the started PlayerActivity, option() picks an entry from
 * its options popup, and typeOk() fills and confirms the dialog that follows. Started.returnTo
 * hands the activity's result back to the table. The shadow named in @Config makes showDialog on a
 * TabActivity run Activity's own code, and playerPhoto registers MediaStandIn before opening the
 * table.
 */
package com.bellatro.pokernoteslive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The qualifiers fix the screen for every test here, and the shadows list is what puts
 * RealShowDialog in place of the usual TabActivity shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = PlayerTest.RealShowDialog.class)
public class PlayerTest extends TestSupport {

	/**
	 * Robolectric's showDialog skips Dialog.onCreate before onPrepareDialog and calls
	 * onPrepareDialog only once; Android does both on every show. This runs Android's own code.
	 */
	@Implements(TabActivity.class)
	public static class RealShowDialog extends ShadowTabActivity {
		/**
		 * Robolectric injects the activity this shadow stands behind, so the reflector calls that
		 * same instance.
		 */
		@RealObject
		Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The call goes through the reflector's @Direct method, not through super, so
			// ShadowActivity's own showDialog is passed over; the boolean from Activity is
			// returned unchanged.
			return reflector(ShowDialog.class, real).showDialog(id, args);
		}
	}

	@ForType(Activity.class)
	interface ShowDialog {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	/** Stands in for the device's media provider, which the chooser's camera intent asks. */
	public static class MediaStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every method name gets the same empty Bundle, so a caller always receives a non-null
			// reply whatever it asks.
			return new Bundle();
		}

		/**
		 * Returning true lets Robolectric treat the provider as loaded; the remaining overrides
		 * answer with no cursor, no type, no Uri and zero rows.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Positive button of the dialogs that typeOk and the tests confirm; neutral and negative are
	 * passed by name where needed.
	 */
	private static final int OK = AlertDialog.BUTTON_POSITIVE;

	/** A new 6-seat table: the hero on seat 1, then "Player 1", "Player 2".. on seats 2, 3.. */
	private static TableActivity table(int players) {
		LiveTableActivity home = home();
		tap(home.findViewById(R.id.newtable_btn));
		// Item 0 of the size dialog is the 6-seat table, as TableTest's newTable maps sizes 6, 8,
		// 9, 10 to items 0 to 3.
		dialogItem(0);
		TableActivity table = follow(home, TableActivity.class);
		// Seats 1 to players+1 are tapped in order: the first tap seats the hero, each later tap a
		// numbered player. table(2) taps seats 1, 2 and 3, giving "Player 1" on seat 2 and "Player
		// 2" on seat 3.
		for (int seat = 1; seat <= players + 1; seat++)
			tap(table.findViewById(seat));
		return table;
	}

	private static PlayerView seat(TableActivity table, int id) {
		// Seats carry their seat number as view id, so once seated that id finds the PlayerView.
		return (PlayerView) table.findViewById(id);
	}

	/** Taps the seated player's rectangle and opens PlayerActivity. */
	private static Started<PlayerActivity> edit(TableActivity table, int seat) {
		// Child 0 of a PlayerView is the rectangle whose tap starts PlayerActivity for a result;
		// child 1 is the photo.
		tap(seat(table, seat).getChildAt(0));
		return followForResult(table, PlayerActivity.class);
	}

	private static CircleImageView photo(PlayerView pv) {
		return (CircleImageView) pv.getChildAt(1);
	}

	private static void option(Activity pa, int title) {
		// The popup entry is matched by its text, so title is a string resource id, not a menu
		// item id.
		tap(pa.findViewById(R.id.opzioniheader));
		popupItem(string(title));
	}

	/** Types into the latest dialog's text field and presses OK. */
	private static void typeOk(String text) {
		// Every EditText in the dialog's window gets the same text, so this suits dialogs with one
		// field.
		for (TextView tv : texts(dialog().getWindow().getDecorView()))
			if (tv instanceof EditText)
				tv.setText(text);
		dialogButton(OK);
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private static String header(Activity pa, int id) {
		return ((TextView) pa.findViewById(id)).getText().toString();
	}

	private static View tab(PlayerActivity pa, int title) {
		// The tab is found by a tag equal to its title string; for the general and postflop tabs
		// the content view is itself an EditText.
		return shadowOf(shadowOf(pa.getTabHost()).getSpecByTag(string(title))).getContentView();
	}

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static Giocatore[] dbPlayers() {
		// Each read opens its own DBManager and closes it after, so no connection stays open
		// between asserts.
		DBManager db = new DBManager(ctx()).open();
		Giocatore[] all = db.getAllPlayers();
		db.close();
		return all;
	}

	private static File writePng(File f) throws Exception {
		// Parent folders are made first, since the crop output path may not exist yet; an 8x8 ARGB
		// bitmap is enough for a real PNG file.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	@Test
	public void editPlayerSavesToSeatAndDatabase() {
		// Seat 2 holds "Player 1", the player every edit below works on.
		TableActivity table = table(1);
		Started<PlayerActivity> s = edit(table, 2);
		PlayerActivity pa = s.activity;
		option(pa, R.string.namedialogtitle);
		typeOk("Mike");
		option(pa, R.string.icondialogtitle);
		// Item 2 is checked later against Icona.ICONE_DEFAULT[2].
		dialogItem(2);
		option(pa, R.string.tagdialogtitle);
		// The tag dialog takes a choice and then OK; item 1 must match Tag.getTags()[1].
		dialogItem(1);
		dialogButton(OK);
		option(pa, R.string.chipstitle);
		// 1500 is shown as "1.500", with a dot grouping the thousands, in the header and on the
		// seat.
		typeOk("1500");
		((EditText) tab(pa, R.string.general)).setText("loose");
		((EditText) tab(pa, R.string.postflop)).setText("bluffs rivers");
		View profile = tab(pa, R.string.profile);
		// Two skills-plus taps and one hands-minus tap give the profile {2, -1, 0, 0, 0}: skills
		// is slot 0 and hands slot 1, shown with a sign as "+2".
		tap(profile.findViewById(R.id.skills_plus_btn));
		tap(profile.findViewById(R.id.skills_plus_btn));
		tap(profile.findViewById(R.id.hands_minus_btn));
		assertEquals("Mike", header(pa, R.id.nomegiocatoreheader));
		assertEquals("1.500", header(pa, R.id.chipsheader));
		assertEquals("+2", ((TextView) profile.findViewById(R.id.skills_edit)).getText().toString());

		// Done after changes sets RESULT_OK; returnTo delivers it so the table redraws seat 2 with
		// the new name and chips.
		tap(pa.findViewById(R.id.donebtn));
		assertEquals(Activity.RESULT_OK, shadowOf(pa).getResultCode());
		s.returnTo(table);
		PlayerView pv = seat(table, 2);
		assertNotNull(findText(pv, "Mike"));
		assertNotNull(findText(pv, "1.500"));

		Giocatore[] db = dbPlayers();
		// One row: only the edited player was written.
		assertEquals(1, db.length);
		Giocatore g = db[0];
		assertEquals("Mike", g.getNome());
		// The note array keeps general at index 0 and postflop at index 2; index 1 stays empty as
		// its tab was never touched.
		assertArrayEquals(new String[] { "loose", "", "bluffs rivers" }, g.getNote());
		assertEquals(Tag.getTags(ctx())[1].getNome(), g.getTag().getNome());
		assertEquals(Icona.ICONE_DEFAULT[2].getTesto(), g.getIcona().getTesto());
		assertArrayEquals(new int[] { 2, -1, 0, 0, 0 }, g.getProfilo());
		// The id of the stored row is the one set on the seat's player object.
		assertEquals(pv.getPlayer().getID(), g.getID());

		// Reopened: OK without a tap keeps the tag, so nothing changed.
		s = edit(table, 2);
		option(s.activity, R.string.tagdialogtitle);
		dialogButton(OK);
		tap(s.activity.findViewById(R.id.donebtn));
		// Done with nothing changed reports RESULT_CANCELED, the same as an untouched editor.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s.activity).getResultCode());
		// None reaches the seat and the database row.
		s = edit(table, 2);
		option(s.activity, R.string.tagdialogtitle);
		dialogItem(0);
		dialogButton(OK);
		tap(s.activity.findViewById(R.id.donebtn));
		s.returnTo(table);
		// casella_default is the seat background with no tag, and the row stores the shared
		// NESSUNA_TAG.
		assertEquals(R.drawable.casella_default, shadowOf(seat(table, 2).getChildAt(0).getBackground()).getCreatedFromResId());
		assertTrue(dbPlayers()[0].getTag().equals(Tag.NESSUNA_TAG));
	}

	@Test
	public void nameChipsAndProfileRules() {
		TableActivity table = table(2);
		// Seat 3 is "Player 2", so "Player 1" on seat 2 is the name that clashes.
		PlayerActivity pa = edit(table, 3).activity;
		// A name already seated at the table is refused.
		option(pa, R.string.namedialogtitle);
		typeOk("Player 1");
		// The refusal is its own dialog titled namenotvalid while the header keeps "Player 2"; its
		// neutral button brings the name dialog back for the next typeOk.
		assertEquals(string(R.string.namenotvalid), title());
		assertEquals("Player 2", header(pa, R.id.nomegiocatoreheader));
		dialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(string(R.string.namedialogtitle), title());
		// An empty name keeps the name.
		typeOk("");
		assertEquals("Player 2", header(pa, R.id.nomegiocatoreheader));

		// A number over the int range shows the error; closing it reopens the chips entry.
		option(pa, R.string.chipstitle);
		// 99999999999 is above Integer.MAX_VALUE, 2147483647, so it cannot become an int chip
		// count.
		typeOk("99999999999");
		assertEquals("Invalid number", title());
		// Closing the error shows the chips dialog again, still open, and the header keeps
		// nochipstack because no value was set.
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(string(R.string.chipstitle), title());
		assertTrue(dialog().isShowing());
		assertEquals(string(R.string.nochipstack), header(pa, R.id.chipsheader));

		// The profile stops at +10 and -10.
		View profile = tab(pa, R.string.profile);
		TextView skills = profile.findViewById(R.id.skills_edit);
		// Twelve taps from 0 would reach +12 without the cap, and 25 minus taps from +10 would
		// reach -15, so both ends show the clamp.
		for (int i = 0; i < 12; i++)
			tap(profile.findViewById(R.id.skills_plus_btn));
		assertEquals("+10", skills.getText().toString());
		for (int i = 0; i < 25; i++)
			tap(profile.findViewById(R.id.skills_minus_btn));
		assertEquals("-10", skills.getText().toString());

		// Shown in the tab's content area, the last row can be scrolled above the Done bar.
		((FrameLayout) pa.findViewById(android.R.id.tabcontent)).addView(profile);
		idle();
		View last = profile.findViewById(R.id.showdowns_plus_btn);
		// With immediate set, the request asks the scrolling parents to bring the whole button
		// into view at once.
		last.requestRectangleOnScreen(new Rect(0, 0, last.getWidth(), last.getHeight()), true);
		idle();
		Rect shown = new Rect();
		assertTrue(last.getGlobalVisibleRect(shown));
		// A visible height equal to the full height means no ancestor clips the button.
		assertEquals(last.getHeight(), shown.height());
	}

	@Test
	public void doneUndoAndBackResults() {
		TableActivity table = table(1);
		// Unchanged: cancelled.
		Started<PlayerActivity> s = edit(table, 2);
		tap(s.activity.findViewById(R.id.donebtn));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s.activity).getResultCode());

		// Only the chips changed, even with a pause between: the seat gets them, the DB no row.
		s = edit(table, 2);
		option(s.activity, R.string.chipstitle);
		typeOk("500");
		// Pause and resume run between the chips edit and Done, and the edit still reaches the
		// result.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(s.activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(s.activity);
		tap(s.activity.findViewById(R.id.donebtn));
		assertEquals(Activity.RESULT_OK, shadowOf(s.activity).getResultCode());
		s.returnTo(table);
		assertEquals(500, seat(table, 2).getPlayer().getChips());
		assertEquals(0, dbPlayers().length);

		// Undo asks, and yes leaves with RESULT_CANCELED, saving nothing even at the pause that
		// follows; the seat keeps the old name.
		s = edit(table, 2);
		option(s.activity, R.string.namedialogtitle);
		typeOk("Ann");
		tap(s.activity.findViewById(R.id.undobtn));
		assertEquals(string(R.string.undo_confirm), title());
		dialogButton(OK);
		assertTrue(s.activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s.activity).getResultCode());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(s.activity);
		assertEquals(0, dbPlayers().length);
		s.returnTo(table);
		assertEquals("Player 1", seat(table, 2).getPlayer().getNome());

		// Back saves.
		s = edit(table, 2);
		option(s.activity, R.string.namedialogtitle);
		typeOk("Bob");
		// Back is sent as a down then an up event, as a real key press arrives; idle runs what the
		// activity posts before the result is read.
		s.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		s.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(s.activity).getResultCode());
		s.returnTo(table);
		assertNotNull(findText(seat(table, 2), "Bob"));
		// Bob's is the only row, since the chips-only edit and the undone rename stored nothing.
		assertEquals("Bob", dbPlayers()[0].getNome());
	}

	@Test
	public void renameTag() {
		TableActivity table = table(1);
		PlayerActivity pa = edit(table, 2).activity;
		option(pa, R.string.tagdialogtitle);
		// With item 3 selected, the neutral button leads to a text dialog whose OK gives that tag
		// the new name.
		dialogItem(3);
		dialogButton(AlertDialog.BUTTON_NEUTRAL);
		typeOk("Regulars");

		// The new name is checked both in DBManager's tag rows and in Tag.getTags, the two places
		// the app reads tags from.
		DBManager db = new DBManager(ctx()).open();
		assertEquals("Regulars", db.getAllTags()[3].getNome());
		db.close();
		assertEquals("Regulars", Tag.getTags(ctx())[3].getNome());
		// OK reopens the tag dialog with the new name.
		ListView list = dialog().getListView();
		assertEquals(string(R.string.tagdialogtitle), title());
		assertNotNull(findText(list, "Regulars"));
	}

	@Test
	public void seatPlayerFromList() {
		// table(0) seats only the hero on seat 1, so seat 2 stays an empty seat.
		TableActivity table = table(0);
		// Free version: the list of samples.
		longPress(table.findViewById(2));
		popupItem(string(R.string.setfromlist));
		assertEquals(PlayerListFreeActivity.class.getName(),
				shadowOf(table).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The static flag switches the same entry to PlayerListActivity, which lists the stored
		// players.
		Utili.isFullVersion = true;
		Giocatore villain = new Giocatore("Villain", new String[3], Tag.NESSUNA_TAG, Icona.ICONE_DEFAULT[1], 0, "", null);
		DBManager db = new DBManager(ctx()).open();
		db.upsertPlayer(villain);
		db.close();
		longPress(table.findViewById(2));
		popupItem(string(R.string.setfromlist));
		Started<PlayerListActivity> s = followForResult(table, PlayerListActivity.class);
		// The request carries mode 2; 0 is only getIntExtra's fallback when the extra is missing.
		assertEquals(2, s.request.getIntExtra("mode", 0));
		ListView list = s.activity.findViewById(R.id.lista_players);
		assertNotNull(findText(list, "Villain"));
		// The first row holds the only stored player; its radio button selects it and Done returns
		// it to the table.
		tap(list.getChildAt(0).findViewById(R.id.radiobtn_playerlist));
		tap(s.activity.findViewById(R.id.donebtn_playerlist));
		s.returnTo(table);

		PlayerView pv = seat(table, 2);
		assertEquals(villain.getID(), pv.getPlayer().getID());
		assertNotNull(findText(pv, "Villain"));
	}

	@Test
	public void playerPhoto() throws Exception {
		// Registered under MediaStore.AUTHORITY before the table exists, so the provider is there
		// when the chooser's camera intent is built.
		Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
		TableActivity table = table(1);
		// With no picture yet, tapping the photo starts a chooser for a result instead of
		// PictureActivity.
		tap(photo(seat(table, 2)));
		ShadowActivity.IntentForResult chooser = shadowOf(table).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		File picked = writePng(new File(ctx().getCacheDir(), "picked.png"));
		// The chooser's request gets RESULT_OK with the picked file's Uri, as a gallery would
		// return; idle lets the table start the crop.
		shadowOf(table).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();

		ShadowActivity.IntentForResult crop = shadowOf(table).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// The crop request carries Crop.REQUEST_CROP, the picked Uri as data and an EXTRA_OUTPUT
		// Uri where the cropped image goes.
		assertEquals(Crop.REQUEST_CROP, crop.requestCode);
		assertEquals(Uri.fromFile(picked), crop.intent.getData());
		// The crop writes the output it was asked for.
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File cropped = writePng(new File(out.getPath()));
		shadowOf(table).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
		idle();
		File shown = seat(table, 2).getPlayer().getPictureFile();
		// The seat's File equals the written output, and the row stores its absolute path; shown
		// is kept for the reload check at the end.
		assertEquals(cropped, shown);
		assertEquals(cropped.getAbsolutePath(), dbPlayers()[0].getPictureFile().getAbsolutePath());

		// With a picture, the photo opens PictureActivity.
		tap(photo(seat(table, 2)));
		Started<PictureActivity> s = followForResult(table, PictureActivity.class);
		assertNotNull(((ImageView) s.activity.findViewById(R.id.player_image)).getDrawable());
		// Change picture starts a new chooser from PictureActivity itself.
		tap(s.activity.findViewById(R.id.change_picture));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(s.activity).getNextStartedActivityForResult().intent.getAction());

		// Delete, confirmed with OK, removes the file from disk and clears the path in the row.
		tap(s.activity.findViewById(R.id.delete_picture));
		dialogButton(OK);
		assertFalse(cropped.exists());
		assertNull(dbPlayers()[0].getPictureFile());
		s.returnTo(table);
		PlayerView pv = seat(table, 2);
		assertNull(pv.getPlayer().getPictureFile());
		// The seat falls back to the no_pic drawable once the path is null.
		assertEquals(R.drawable.no_pic, shadowOf(photo(pv).getDrawable()).getCreatedFromResId());
		// The same File back on the seat is loaded again over the placeholder.
		Object placeholder = photo(pv).getDrawable();
		pv.getPlayer().setPictureFile(writePng(shown));
		pv.update();
		// A different drawable object shows update() loaded the picture again although the File
		// equals the one shown before deletion.
		assertNotSame(placeholder, photo(pv).getDrawable());
	}
}
