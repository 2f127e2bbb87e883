/*
 * Edit screen for a table's note, name and money amounts. It starts from intent extras holding a
 * Tavolo or a TableNote, keeps the loaded values in fields, and on save or back compares the
 * edited inputs with them. Unchanged input ends with RESULT_CANCELED. Changed input is written
 * into the note, and into the Tavolo when one came in, then stored in the database by table id and
 * returned in the intent with RESULT_OK. The cancel button discards edits only after the user
 * confirms.
 */
package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class TableNotesActivity extends Activity {

	private EditText text, title, buyinText, winlossText, tipsText;
	private Tavolo tavolo;
	/**
	 * Values as loaded, which salva uses to tell whether anything changed; tips is also moved by
	 * the tips button.
	 */
	private String note, nomeTavolo;
	private double buyin, winloss, tips;
	private TableNote tableNote;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notetavolo);
		Bundle extra = getIntent().getExtras();
		tavolo = (Tavolo) extra.getSerializable("tavolo");
		tableNote = (TableNote) extra.getSerializable("notetavolo");
		initSaveCancelBtns();
		text = (EditText) (findViewById(R.id.editNoteText));
		title = (EditText) (findViewById(R.id.tableNameText));
		buyinText = (EditText) (findViewById(R.id.buyin_text));
		winlossText = (EditText) (findViewById(R.id.winloss_text));
		tipsText = (EditText) (findViewById(R.id.tips_text));
		// When a Tavolo is passed, its own note replaces any TableNote extra; one of the two must
		// be given, because tableNote is read right after this.
		if (tavolo != null)
			tableNote = tavolo.getNote();
		note = tableNote.getNote();
		nomeTavolo = tableNote.getTableName();
		buyin = tableNote.getBuyin();
		winloss = tableNote.getWinloss();
		tips = tableNote.getTips();
		title.setText(nomeTavolo);
		if (note != null)
			text.setText(note);
		// Zero amounts leave the field blank, and salva reads a blank field as 0.0, so an
		// untouched zero comes back unchanged.
		if (buyin != 0.0) {
			buyinText.setText(Utili.formatDouble(buyin));

		}
		if (winloss != 0.0) {

			winlossText.setText(Utili.formatDouble(winloss));
		}

		if (tips != 0.0) {
			// The null checks let the screen work with a layout that has no tips field or tips
			// button.
			if (tipsText != null)
				tipsText.setText(Utili.formatDouble(tips));

		}
		Button tipsBtn = (Button) findViewById(R.id.tips_btn);
		if (tipsBtn != null) {
			tipsBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each tap adds one to the tips amount shown. A blank field counts as 0, text that
					// is not a number as the last amount.
					String s = tipsText.getText().toString();
					try {
						tips = s.equals("") ? 0.0 : Double.parseDouble(s);
					} catch (NumberFormatException e) {}
					tips++;
					tipsText.setText(Utili.formatDouble(tips));

				}
			});
		}

	}

	private void initSaveCancelBtns() {
		RelativeLayout saveBtn = (RelativeLayout) findViewById(R.id.donebtn);
		RelativeLayout undoBtn = (RelativeLayout) findViewById(R.id.undobtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				salva();
			}
		});
		undoBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(TableNotesActivity.this).setTitle(R.string.undo_confirm_note).setMessage(R.string.undo_quit)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								TableNotesActivity.this.setResult(RESULT_CANCELED);
								TableNotesActivity.this.finish();
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
	}

	/**
	 * Back saves instead of discarding, so leaving this way keeps valid edits; with a bad number
	 * the error shows and the screen stays open.
	 */
	@Override
	public void onBackPressed() {
		salva();
	}

	/**
	 * Blank amount fields count as 0.0. Text that is not a number shows an error and keeps the
	 * screen open, with nothing saved.
	 */
	private void salva() {
		String nuovaNota, nuovoTitolo;
		double nuovoBuyin, nuovoWinloss, nuoviTips;
		nuovoBuyin = 0.0;
		nuovoWinloss = 0.0;
		nuoviTips = 0.0;
		nuovaNota = text.getText().toString();
		nuovoTitolo = title.getText().toString();

		try {
			String s = buyinText.getText().toString();
			if (s != null && !s.equals(""))
				nuovoBuyin = Double.parseDouble(s);
			s = winlossText.getText().toString();
			if (s != null && !s.equals(""))
				nuovoWinloss = Double.parseDouble(s);
			// The field is looked up again; when it is absent, the tips value held in the field,
			// whether loaded or moved by the button, is saved.
			tipsText = (EditText) findViewById(R.id.tips_text);
			if (tipsText == null)
				nuoviTips = tips;
			else {
				s = tipsText.getText().toString();
				if (s != null && !s.equals(""))
					nuoviTips = Double.parseDouble(s);
			}
		} catch (NumberFormatException e) {
			new AlertDialog.Builder(this).setTitle("Invalid number").setMessage("Insert amounts such as 150 or -12.5.")
					.setNegativeButton("Close", null).show();
			return;
		}
		if (nuovaNota == null)
			nuovaNota = "";
		if (nuovoTitolo == null)
			nuovoTitolo = "";
		// Tips are compared with the note's stored value rather than the tips field, because the
		// tips button changes that field before saving.
		if (nuovaNota.equals(note) && nuovoTitolo.equals(nomeTavolo) && nuovoBuyin == buyin && nuovoWinloss == winloss && nuoviTips == tableNote.getTips()) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else {
			Intent intent = getIntent();
			// With only a TableNote, the updated note goes back alone; with a Tavolo, the new name
			// is also set on the table and the whole table goes back under its own key.
			if (tavolo == null) {
				tableNote.setNote(nuovaNota);
				tableNote.setTableName(nuovoTitolo);
				tableNote.setBuyin(nuovoBuyin);
				tableNote.setWinloss(nuovoWinloss);
				tableNote.setTips(nuoviTips);
				intent.putExtra("notetavolo", tableNote);
			} else {
				tableNote.setBuyin(nuovoBuyin);
				tableNote.setWinloss(nuovoWinloss);
				tableNote.setTips(nuoviTips);
				tableNote.setNote(nuovaNota);
				tavolo.setNome(nuovoTitolo);
				tableNote.setTableName(nuovoTitolo);
				tavolo.setTableNote(tableNote);
				intent.putExtra("tavolo", tavolo);
			}
			// The table id decides between updating an existing database row and inserting a new
			// one; the database is opened and closed around this one step.
			int id = tableNote.getTableId();
			DBManager db = new DBManager(this);
			db.open();
			boolean existing = db.tableNoteExistsInDB(id);
			if (existing)
				db.modificaNota(tableNote);
			else
				db.inserisciNota(tableNote);
			db.close();
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
