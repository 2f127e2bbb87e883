/*
 * Checks the data rules of DBManager under Robolectric: the default tags made on first start,
 * upgrades from three older schemas, and how a taken table-note id is moved on. oldDatabase writes
 * an old schema and rows straight through SQLiteDatabase at DBManager's own path and sets its
 * version. home() then starts the app, which opens and upgrades that file before db() reads it
 * through DBManager. Each DBManager opened in a test is closed at its end.
 */
package com.bellatro.pokernoteslive;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The database rules that every list and table rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TestSupport {

	private final Context context = RuntimeEnvironment.getApplication();

	private DBManager db() {
		return new DBManager(context).open();
	}

	@Test
	public void startCreatesTheDatabaseWithTheDefaultTags() {
		// Eight tags in all: slot 0 is the shared NESSUNA_TAG instance itself, not a copy, then
		// the custom tags.
		Tag[] tags = Tag.getTags(home());
		assertEquals(8, tags.length);
		assertSame(Tag.NESSUNA_TAG, tags[0]);
		assertEquals("Custom tag 1", tags[1].getNome());
		assertEquals("#33CCFF", tags[7].getRGB());
	}

	/** Builds the schema of an older version, as its users have it on their phones. */
	private void oldDatabase(int version) {
		// The file is made at DBManager's own path, so the app opens it instead of creating a new
		// one.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DBManager.DATABASE_NAME), null);
		old.execSQL("CREATE TABLE tag (colore VARCHAR(10) PRIMARY KEY, nome VARCHAR(100) NOT NULL)");
		old.execSQL("CREATE TABLE giocatore (id INTEGER PRIMARY KEY, nome VARCHAR(100) NOT NULL, noteGen TEXT, notePost TEXT, notePre TEXT,"
				+ " tag VARCHAR(10), ultimoTavolo VARCHAR(100), icona VARCHAR(20) NOT NULL"
				+ (version == 3 ? ", skills INTEGER DEFAULT 0, handsPlayed INTEGER DEFAULT 0, preflopAggr INTEGER DEFAULT 0,"
						+ " postflopAggr INTEGER DEFAULT 0, showdowns INTEGER DEFAULT 0" : "") + ")");
		if (version > 1)
			old.execSQL("CREATE TABLE note (nota TEXT NOT NULL, nomeTavolo VARCHAR(100) NOT NULL, lastMod TEXT NOT NULL,"
					+ (version == 3 ? " buyin DOUBLE DEFAULT 0, winloss DOUBLE DEFAULT 0, tips DOUBLE DEFAULT 0," : "")
					+ " idTavolo INTEGER PRIMARY KEY)");
		ContentValues tag = new ContentValues();
		tag.put("colore", "#FF0000");
		tag.put("nome", "Loose");
		old.insert("tag", null, tag);
		ContentValues player = new ContentValues();
		player.put("id", 7);
		player.put("nome", "Old friend");
		player.put("noteGen", "raises a lot");
		player.put("tag", "#FF0000");
		player.put("icona", "Shark");
		old.insert("giocatore", null, player);
		if (version > 1) {
			ContentValues note = new ContentValues();
			note.put("idTavolo", 3);
			note.put("nota", "old note");
			note.put("nomeTavolo", "Old table");
			note.put("lastMod", "05-Mar-2012 21:30:00");
			old.insert("note", null, note);
		}
		// The stored version tells the app which upgrade steps to run when it next opens the file.
		old.setVersion(version);
		old.close();
	}

	@Test
	public void upgradesKeepTheRowsOfVersionsOneTwoAndThree() throws Exception {
		SimpleDateFormat when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		for (int version = 1; version <= 3; version++) {
			// Each pass deletes the file first; otherwise the database upgraded in the previous
			// pass would be reused.
			context.deleteDatabase(DBManager.DATABASE_NAME);
			oldDatabase(version);
			home();
			DBManager db = db();
			Giocatore[] players = db.getAllPlayers();
			assertEquals(1, players.length);
			assertEquals("Old friend", players[0].getNome());
			assertEquals("raises a lot", players[0].getNote()[0]);
			assertEquals("Loose", players[0].getTag().getNome());
			assertEquals("Shark", players[0].getIcona().getTesto());
			// The columns that the upgrade added take new values.
			players[0].setProfilo(new int[] { 1, 2, 3, 4, 5 });
			players[0].setPictureFile(new java.io.File("/sdcard/p.jpg"));
			db.updatePlayer(players[0]);
			assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, db.getAllPlayers()[0].getProfilo());
			assertEquals("/sdcard/p.jpg", db.getAllPlayers()[0].getPictureFile().getPath());
			// New rows are written in the current date format, old rows keep the old one.
			db.inserisciNota(new TableNote("new", 9, "New table", when.parse("2026-12-17 22:15"), 100, 250, 5));
			TableNote[] notes = db.getAllNotes();
			// Version 1 had no note table, so only the new note exists; later versions keep the
			// old note first.
			assertEquals(version == 1 ? 1 : 2, notes.length);
			// 145 is winloss 250 minus buyin 100 minus tips 5.
			assertEquals(145.0, notes[notes.length - 1].getProfit(), 0);
			assertEquals("2026-12-17 22:15", when.format(notes[notes.length - 1].getCreationDate()));
			if (version > 1) {
				assertEquals("old note", notes[0].getNote());
				assertEquals("2012-03-05 21:30", when.format(notes[0].getCreationDate()));
			}
			db.close();
		}
	}

	@Test
	public void aTakenNoteIdMovesToTheNextOne() {
		home();
		DBManager db = db();
		// Both notes ask for id 4; the second finds it taken and is stored under 5, which also
		// becomes the counter getContIdTavoli returns.
		db.inserisciNota(new TableNote(4, "First"));
		db.inserisciNota(new TableNote(4, "Second"));
		assertTrue(db.tableNoteExistsInDB(5));
		assertEquals(5, db.getContIdTavoli());
		db.close();
	}
}
