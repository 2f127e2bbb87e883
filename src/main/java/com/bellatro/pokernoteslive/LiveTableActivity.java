package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The home screen: a new table, the stored table, the players and the table notes.
 */
public class LiveTableActivity extends Activity {

	private static final int[] SIZES = { 6, 8, 9, 10 };
	private static boolean isTablet;
	/**
	 * The theme chosen on a table, kept for the next one.
	 */
	private static int temaSelezionato = TableActivity.BLUE_THEME;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		isTablet = getResources().getBoolean(R.bool.isLargeScreen);

		DBManager db = new DBManager(this);
		db.open();
		Giocatore.setContId(db.getContIdGiocatori());
		db.close();

		findViewById(R.id.newtable_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scegliPosti();
			}
		});
		findViewById(R.id.resume_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LiveTableActivity.this, TableActivity.class);
				intent.putExtra("purpose", 1);
				startActivity(intent);
			}
		});
		findViewById(R.id.players_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Class<?> c = Utili.isFullVersion ? PlayerListActivity.class : PlayerListFreeActivity.class;
				startActivity(new Intent(LiveTableActivity.this, c));
			}
		});
		findViewById(R.id.notes_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LiveTableActivity.this, NoteListActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TableActivity can only resume a table that was saved to its file.
		boolean salvato = getFileStreamPath(TableActivity.FILE_TAVOLO).exists();
		findViewById(R.id.resume_btn).setVisibility(salvato ? View.VISIBLE : View.GONE);
	}

	private void scegliPosti() {
		String[] voci = new String[SIZES.length];
		for (int i = 0; i < SIZES.length; i++)
			voci[i] = String.valueOf(SIZES[i]);
		new AlertDialog.Builder(this).setTitle(R.string.seats_title).setItems(voci, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DBManager db = new DBManager(LiveTableActivity.this);
				db.open();
				int newTableId = db.getContIdTavoli() + 1;
				db.close();
				// A stored table whose notes were never saved has this same id and would be
				// reopened, so the new table replaces it.
				deleteFile(TableActivity.FILE_TAVOLO);
				Intent intent = new Intent(LiveTableActivity.this, TableActivity.class);
				intent.putExtra("purpose", 0);
				intent.putExtra("size", SIZES[which]);
				intent.putExtra("newTableId", newTableId);
				startActivity(intent);
			}
		}).show();
	}

	public static boolean isTablet() {
		return isTablet;
	}

	public static int getTemaSelezionato() {
		return temaSelezionato;
	}

	public static void setTemaSelezionato(int tema) {
		temaSelezionato = tema;
	}

}
