/*
 * Shows every saved table note as a list, newest first, with a running total of profit. Notes come
 * from the database in the full version or from three built-in samples otherwise. When a live
 * table is passed in the intent, its note is added to the list if it is not there yet. On phones a
 * tap opens the note in another activity and takes back the edited copy. On tablets the selected
 * note is edited in fields beside the list, and edits are kept in memory until onPause writes them
 * to the database. An email mode and a delete mode swap the list for checkable rows and act on the
 * ticked positions.
 */
package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

public class NoteListActivity extends Activity {
	

	
	/**
	 * Static, so it outlives a single instance; the adapter sorts it in place and stores it back,
	 * so every index into it follows the newest-first order.
	 */
	private static TableNote[] notes;
	/**
	 * Parses the sample notes' dates and prints dates that are neither today nor yesterday.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy");
    private DBManager dbManager;
    private boolean isDeleteMode = false;
    /**
     * Positions in the sorted notes array, in the order they were ticked; created fresh on each
     * entry to email or delete mode.
     */
    private LinkedList<Integer> checkedBoxes;
    private static final int COLOR_NORMAL = Color.parseColor("#F6F6F6");
    private static final int COLOR_SELECTED = Color.parseColor("#FFBD3E");
    private static final int COLOR_PROFIT_POS = Color.parseColor("#00B500");
    private static final int COLOR_PROFIT_NEG = Color.parseColor("#CD2600");
    private RelativeLayout menu;
	public static final int MENU_HEIGHT = 50;
	private boolean isEmailMode = false;
	private boolean empty = false;
	/**
	 * Request code for the phone editor; onActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int RICHIESTA_MODIFICA_NOTA = 1;
    private TableNote notaTavolo;
    private Tavolo tavolo;
    /**
     * Tablet-only list of notes edited since the screen opened, at most one entry per table id;
     * onPause writes each one back.
     */
    private LinkedList<TableNote> noteModificate;
    /**
     * True while the live table's note exists only in memory; onPause inserts it once and then
     * clears this, so later pauses update it instead.
     */
    private boolean isNewNote;
    private boolean isTablet = LiveTableActivity.isTablet();
    private TextView titolo;
    private ListView lista;
	private EditText editTitolo;
	private EditText editNota;
	private EditText buyinText;
	private EditText winlossText;
	private EditText tipsText;
	/**
	 * Set by the back key after it has already stored the editors, so onPause does not store them
	 * a second time.
	 */
	private boolean backPressed = false;
	private Button tipsBtn;
	/**
	 * Index of the note sent to the phone editor; -1 means none is known, and onActivityResult
	 * then looks the note up by id.
	 */
	private int notaAperta = -1;
	/**
	 * Lets getView auto-select a row only once per adapter; initList resets it.
	 */
	private boolean rowSelectionInitialized = false;
	/**
	 * Index of the note shown in the tablet editors, or -1 when none is shown;
	 * aggiornaNotaSelezionata writes back to this index.
	 */
	private int lastRowSelected = -1;


    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	/* load notes from db, or sample notes in free version */
    	if(Utili.isFullVersion) {
    		// The same manager is reused later by the delete confirmation, which opens and closes
    		// it again.
    		dbManager = new DBManager(this);
    		dbManager.open();
    		notes = dbManager.getAllNotes();
    		dbManager.close();
    	} else {
    		
    		// If a date fails to parse, the exception is only printed and notes keeps whatever
    		// value it had before.
    		try {
				notes = new TableNote[]{new TableNote("Tough lineup, especially with Phil on my left. Look to steal from button on squeeze play when BB raises pre-flop", 0, "Bellagio, Las Vegas", 
						format.parse("20-11-12"), 0, 117, 0), new TableNote("Half the players are nits, they seem to be locals. Focus more on trying to extract value from the guys who look like tourists.", 
								0, "Campione, Italy", format.parse("09-10-12"), 350, 1800, 10), new TableNote("Lost a lot at this table. Next time I decide to jump up in limits, start out playing more conservative until I " +
										"get a better feel. Then, loosen up.", 0, "Rio, Las Vegas", 
								format.parse("29-08-12"), 0, -850, 10) };
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}

    	/* check new note or not */
    		Bundle extras = getIntent().getExtras();
    		
    		// Only a caller that passes a serialized table under "tavolo" enters live-table mode;
    		// otherwise tavolo stays null.
    		if (extras != null)
    			tavolo = (Tavolo) extras.getSerializable("tavolo");

    		// Matching is by table id, so the live table's note is appended only when no stored
    		// note has that id. For example, three stored notes with none matching give a
    		// four-element array with the table note last, until the adapter sorts it.
    		if(tavolo != null) {
    			
    			notaTavolo = tavolo.getNote();

    			isNewNote = true;
    			for (TableNote nota : notes) {
    				if(nota.getTableId() == tavolo.getTableId()) {
    					isNewNote = false;
    					break;
    				}
    			}
    			if(isNewNote) {
	    			TableNote[] temp = new TableNote[notes.length+1];
	    			System.arraycopy(notes, 0, temp, 0, notes.length);
	    			temp[notes.length] = notaTavolo;
	    			notes = temp;
    			}
    		}

    	// Only the full version can show the empty screen; the free version always has its three
    	// samples.
    	if((Utili.isFullVersion && (notes == null || notes.length == 0))) {
    		empty = true;
    		setContentView(R.layout.notelist_empty);
    		TextView tv = (TextView) findViewById(R.id.emptynotelist_body);
    		tv.setText(Html.fromHtml(getResources().getString(R.string.emptynotelist_body)));
    	} else {
    		
    		if(!isTablet) {
	    		setContentView(R.layout.notelist);
	    		
	    		// The free version adds a banner whose button opens the premium offer and closes
	    		// this screen.
	    		if(!Utili.isFullVersion) {
	    			findViewById(R.id.buy_layout).setVisibility(View.VISIBLE);
		    		TextView tv = (TextView) findViewById(R.id.buy_body);
		    		tv.setText(Html.fromHtml(getResources().getString(R.string.buy_premium_notes)));
		    		Button buybtn = (Button) findViewById(R.id.buy_btn);
		    		buybtn.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				Utili.launchPremium(NoteListActivity.this);
		    				NoteListActivity.this.finish();
		    			}
		    		});
	    		}
	    		
	    		
    		} else {
    			setContentView(R.layout.listanote);
    			noteModificate = new LinkedList<TableNote>();
				titolo = (TextView) findViewById(R.id.lista_titolo);
				editTitolo = (EditText) findViewById(R.id.tableNameText);
				editNota = (EditText) findViewById(R.id.editNoteText);
				buyinText = (EditText) findViewById(R.id.buyin_text);
				winlossText = (EditText) findViewById(R.id.winloss_text);
				tipsText = (EditText) findViewById(R.id.tips_text);
				
				// Saving here only moves the editors into the note in memory; the database write
				// happens in onPause.
				LinearLayout savebtn = (LinearLayout) findViewById(R.id.donebtn);
				savebtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The save button reacts only when a live table is present and row 0 is
						// selected.
						if (tavolo != null && lastRowSelected == 0) {
							Toast toast = Toast.makeText(NoteListActivity.this, R.string.tablenotes_saved, Toast.LENGTH_SHORT);
							toast.show();
							aggiornaNotaSelezionata();
						}
					}
				});
				
    		}
    		
    		// The menu bar starts hidden; showMenu and rimuoviMenu switch it on and off.
    		menu = (RelativeLayout) findViewById(R.id.notelist_menulayout);
    		initButtons();	    
	    	initList();
	    	setTitle();
	    	setTotalProfit();
	    	
	    	// setOnClickListener replaces any earlier one, so in tablet live-table mode this
	    	// listener supersedes the one initButtons set on the same button.
	    	if(isTablet && tavolo != null) {
	    		tipsBtn = (Button) findViewById(R.id.tips_btn);
		    	tipsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each tap adds 1 to the tips field. An empty field, or text that is not a
						// number yet, counts as 0, so the first tap shows 1.
						double nuovoTips = 0;
						String s = tipsText.getText().toString();
						
						if(s != null && !s.equals(""))
							try {
								nuovoTips = Double.parseDouble(s);
							} catch (NumberFormatException e) {}

						tipsText.setText(Utili.formatDouble(nuovoTips+1));
						
					}
		    	});
	    	}
    	}
    
    }
    
    /**
     * Wires the bottom bar. The chart button works in both versions; email, delete and tips are
     * wired only in the full version.
     */
    private void initButtons() {
    	RelativeLayout chartbtn = (RelativeLayout) findViewById(R.id.chartbtn);
        chartbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NoteListActivity.this, ChartActivity.class);
				NoteListActivity.this.startActivity(intent);
			}
        });
        
        // A first press on email or delete enters that mode, and a second press acts on the ticked
        // rows. On tablets the open note is stored first so its edits are not lost when the list
        // is rebuilt.
        if(Utili.isFullVersion) {
        	RelativeLayout emailBtn = (RelativeLayout) findViewById(R.id.emailbtn);
        	emailBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isEmailMode)
						emailNoteSelezionate();
					else {
						if(isTablet)
							aggiornaNotaSelezionata();
						
						attivaEmailMode();
					}
				}
        	});
					
        	RelativeLayout deletebtn = (RelativeLayout) findViewById(R.id.deletebtn);
        	deletebtn.setOnClickListener(new View.OnClickListener() {
        		@Override
				public void onClick(View v) {
					if (isDeleteMode)
						eliminaNoteSelezionate();
					else {
						if(isTablet)
							aggiornaNotaSelezionata();
						
						attivaDeleteMode();
					}
				}
        	});
        	
        	// findViewById returns null when the current layout has no tips button, so the
        	// listener is attached only where one exists.
        	Button tipsBtn = (Button) findViewById(R.id.tips_btn);
        	if(tipsBtn != null) {
				tipsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						double nuovoTips = 0;
						String s = tipsText.getText().toString();
						
						// Text that is not a number yet counts as 0.
						if(s != null && !s.equals(""))
							try {
								nuovoTips = Double.parseDouble(s);
							} catch (NumberFormatException e) {}

						tipsText.setText(Utili.formatDouble(nuovoTips+1));
						
					}
		    	});
	        }
        }
        
    }
    
	/**
	 * Sums each note's getProfit and shows it with a dollar sign. A total of exactly zero gets the
	 * positive colour; a total such as -850 gets the negative colour.
	 */
	private void setTotalProfit() {
    	double sum=0;
    	for(TableNote n : notes)
    		sum += n.getProfit();

		TextView tv = (TextView) findViewById(R.id.totalprofit);
		tv.setText("$" + Utili.formatDouble(sum));
		
		// Zero counts as non-negative here, while the row code leaves a zero profit blank.
		if(sum >= 0)
			tv.setTextColor(COLOR_PROFIT_POS);
		else
			tv.setTextColor(COLOR_PROFIT_NEG);
	}
    
    /**************************** MULTI
     * TABLE MODE *******************************************
     */

    private void aggiornaNotaSelezionata() {
		// Copies the tablet editors into the selected note and refreshes its row and the total. It
		// does nothing when no row is selected or nothing changed. Callers run it before the
		// editors are overwritten or the screen goes away.
		if (lastRowSelected < 0)
			return;

		// Uses the old index on purpose: selezionaRowLista calls this before it updates
		// lastRowSelected.
		TableNote tableNote = notes[lastRowSelected];

		String titolo = editTitolo.getText().toString();
		String nota = editNota.getText().toString();

		double nuovoBuyin = 0;
		double nuovoWinloss = 0;
		double nuovoTips = 0;

		// Text that is not a number yet, such as a lone sign, keeps the note's amount.
		String s = buyinText.getText().toString();
		// An empty field stores 0, while unparseable text such as "-" keeps the note's current
		// amount.
		if (s != null && !s.equals(""))
			try {
				nuovoBuyin = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				nuovoBuyin = tableNote.getBuyin();
			}

		s = winlossText.getText().toString();
		if (s != null && !s.equals(""))
			try {
				nuovoWinloss = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				nuovoWinloss = tableNote.getWinloss();
			}

		// Looks the field up again, so a layout without a tips field leaves tips at 0.
		tipsText = (EditText) findViewById(R.id.tips_text);
		if (tipsText != null) {
			s = tipsText.getText().toString();
			if (s != null && !s.equals(""))
				try {
					nuovoTips = Double.parseDouble(s);
				} catch (NumberFormatException e) {
					nuovoTips = tableNote.getTips();
				}
		}

		// check if the note has changed
		if (tableNote.getTableName().equals(titolo)
				&& tableNote.getNote().equals(nota)
				&& nuovoBuyin == tableNote.getBuyin()
				&& nuovoWinloss == tableNote.getWinloss()
				&& nuovoTips == tableNote.getTips())
			return;

		// se e' la prima volta che viene modificata, aggiungi nella lista degli
		// oggetti su cui e' necessario chiamare update
		boolean found = false;
		// Compared by table id, so editing the same note twice still leaves only one entry for
		// onPause to write.
		for (TableNote n : noteModificate) {
			if (n.getTableId() == tableNote.getTableId()) {
				found = true;
				break;
			}
		}
		if (!found)
			noteModificate.add(tableNote);

		// The note object in notes is changed in place, so the adapter and noteModificate both see
		// the new values.
		tableNote.setTableName(titolo);
		tableNote.setNote(nota);
		tableNote.setBuyin(nuovoBuyin);
		tableNote.setWinloss(nuovoWinloss);
		tableNote.setTips(nuovoTips);

		// Keeps notaTavolo, the object that onPause and the back key hand back, equal to the
		// edited note.
		if (tavolo != null && tableNote.equals(notaTavolo))
			notaTavolo = tableNote;

		// getRowViews returns the adapter's own array, so a row scrolled away since it was bound
		// reads as null here.
		NoteAdapter adapter = (NoteAdapter) lista.getAdapter();
		View row = adapter.getRowViews()[lastRowSelected];
		if (row == null) {
			// Out of sight: the adapter binds the row from the note when it shows again.
			setTotalProfit();
			return;
		}

		TextView tvTitolo = (TextView) row.findViewById(R.id.nome_notelist);
		TextView tvNota = (TextView) row.findViewById(R.id.nota_notelist);
		TextView tvProfit = (TextView) row.findViewById(R.id.profit_notelist);

		// aggiorna titolo
		tvTitolo.setText(titolo);

		// aggiorna nota
		String today = getResources().getString(R.string.today);
		tvNota.setText(Html.fromHtml("<font color=#FFCC33>" + today
				+ "</font>&nbsp;&nbsp;&nbsp;" + nota));

		// Profit is win/loss minus buy-in minus tips. For example, 1800 won on a 350 buy-in with
		// 10 in tips gives 1440, shown green as "$1440".
		double profit = nuovoWinloss - nuovoBuyin - nuovoTips;
		if (profit != 0) {
			tvProfit.setText(formatProfit(profit));

			if (profit > 0)
				tvProfit.setTextColor(COLOR_PROFIT_POS);
			else
				tvProfit.setTextColor(COLOR_PROFIT_NEG);
		} else
			tvProfit.setText("");

		setTotalProfit();

	}
    
	/**
	 * Lays the premium offer over the tablet editor and disables every field and the tips button,
	 * so the note under it cannot be changed.
	 */
	private void addBuyDialog() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.tablenote_tablet);
		View dialog = getLayoutInflater().inflate(
				R.layout.buy_dialog, null);

		float density = getResources().getDisplayMetrics().density;
		// Converts 450 by 350 dp into pixels, with +0.5f rounding to nearest. At density 2.0 this
		// gives 900 by 700.
		int width = (int) (450 * density + 0.5f);
		int height = (int) (350 * density + 0.5f);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,
				height);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		layout.addView(dialog, lp);

		Resources res = getResources();
		TextView tv = (TextView) findViewById(R.id.buy_body);
		tv.setText(Html.fromHtml(res.getString(R.string.buy_premium_notes)));

		TextView tv1 = (TextView) findViewById(R.id.buy_content);
		tv1.setText(Html.fromHtml(res.getString(R.string.emptynotelist_body)));

		// The editors stay disabled until removeBuyDialog turns them back on.
		editTitolo.setEnabled(false);
		editNota.setEnabled(false);
		buyinText.setEnabled(false);
		winlossText.setEnabled(false);
		tipsText.setEnabled(false);
		
		if(tipsBtn != null) {
			tipsBtn.setEnabled(false);
		}

		Button buybtn = (Button) findViewById(R.id.buy_btn);
		buybtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utili.launchPremium(NoteListActivity.this);
				NoteListActivity.this.finish();
			}
		});
	}

	/**
	 * Undoes addBuyDialog by removing the inflated view by its id and re-enabling the editors.
	 */
	private void removeBuyDialog() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.tablenote_tablet);
		View v = layout.findViewById(R.id.buy_dialog);
		layout.removeView(v);

		editTitolo.setEnabled(true);
		editNota.setEnabled(true);
		buyinText.setEnabled(true);
		winlossText.setEnabled(true);
		tipsText.setEnabled(true);

		if(tipsBtn != null) {
			tipsBtn.setEnabled(true);
		}
	}

	/********************************************************/
    
    private void selezionaRowLista(View row, int position) {
		// Moves the tablet editor to the row at position. Negative positions are ignored.
		if (position >= 0) {

			// With a live table, only row 0 is editable: moving away from it covers the editor
			// with the buy dialog, and moving onto it removes the dialog.
			if (isTablet && tavolo != null && position != lastRowSelected) {

				// se era stata selezionata la prima riga in precedenza,
				// devi aggiungere un dialog
				if (lastRowSelected == 0)
					addBuyDialog();
				// se stavi selezionando la prima riga, devi rimuovere il
				// dialog
				else if (position == 0)
					removeBuyDialog();
			}

			// only in tablet mode
			else if (isTablet && lastRowSelected == -1) {
				// Without a live table, the first selection covers the editor with the dialog;
				// removeBuyDialog is only reached in the live-table branch above.
				addBuyDialog();
			}

			// Must run before the editors are filled below, or the previous note's unsaved edits
			// would be overwritten.
			aggiornaNotaSelezionata();
			row.setBackgroundColor(COLOR_SELECTED);

			TableNote nota = notes[position];

			String tit = nota.getTableName();
			double buyin = nota.getBuyin();
			double winloss = nota.getWinloss();
			double tips = nota.getTips();

			// A note without a name shows the "new note" string in the heading, while the name
			// field itself stays empty.
			if (tit.equals(""))
				titolo.setText(getResources().getString(R.string.newnote));
			else
				titolo.setText(tit);
			editTitolo.setText(tit);
			editNota.setText(nota.getNote());

			if (buyin != 0)
				buyinText.setText(Utili.formatDouble(buyin));
			else
				buyinText.setText("");

			if (winloss != 0)
				winlossText.setText(Utili.formatDouble(winloss));
			else
				winlossText.setText("");

			if (tips != 0) {
				if (tipsText != null)
					tipsText.setText(Utili.formatDouble(tips));
			} else
				tipsText.setText("");

			// remember the newly selected row, and unselect the old one if it
			// exists
			if (lastRowSelected >= 0) {
				// Unhighlights the old row only if it still has a view; an off-screen row is
				// repainted from lastRowSelected when getView binds it again.
				if (lista.getChildCount() != 0) {
					NoteAdapter adapter = (NoteAdapter) lista.getAdapter();
					View view = adapter.getRowViews()[lastRowSelected];
					if (view != null)
						view.setBackgroundColor(COLOR_NORMAL);
				}
			}
			// Updated last, because the save call and the unhighlight step above both need the old
			// index.
			lastRowSelected = position;
		}
	}
    
    /**
     * Heading with the note count in parentheses, for example the title string followed by " (3)"
     * for three notes.
     */
    private void setTitle() {
    	TextView tv = (TextView) findViewById(R.id.listanote_titolo);
    	String text = getResources().getString(R.string.tablenotes_title) + " (" + notes.length + ")";
    	tv.setText(text);
    }
    
    /**
     * Builds a fresh adapter, which sorts notes again, and re-arms auto-selection. Called at start
     * and each time a menu mode ends.
     */
    private  void initList() {
    	rowSelectionInitialized = false;
    	lista = (ListView) findViewById(R.id.lista_note);
	    NoteAdapter adapter = new NoteAdapter(this, R.layout.notelist_item, R.id.nome_notelist, notes);
	    lista.setClickable(true);
	    lista.setAdapter(adapter);
	    lista.setItemsCanFocus(false);
	    
    	// Phones open a separate editor for the tapped note and remember its index for
    	// onActivityResult.
    	if(!isTablet) { //open tablenote activity
		    lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
					if(position >= 0) {
						Intent intent = new Intent(NoteListActivity.this, TableNotesActivity.class);
						intent.putExtra("notetavolo", notes[position]);
						notaAperta = position;
				    	startActivityForResult(intent, RICHIESTA_MODIFICA_NOTA);
					}
				}
			});
    	} else {	// show selected table in tab on top
    		// Tapping the row that is already selected does nothing, so its editors are not
    		// reloaded over unsaved typing.
    		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
    				if(lastRowSelected != position)
    					selezionaRowLista(item, position);
    			}
    		});
    	}
    	
    }
    
    /**
     * On tablets, flushes the open editor and writes every note in noteModificate to the database.
     * Phones do not write anything here.
     */
    @Override
    protected void onPause() {
    
    	/* only in tablet mode */
    	if (isTablet) {

    		if(empty) {
    			super.onPause();
    			return;
    		}

			// After the back key, the editors were already stored, so they are not stored again.
			if (!backPressed)
				aggiornaNotaSelezionata();

			// A new manager is used here, because dbManager exists only when the full version
			// created it in onCreate.
			DBManager db = new DBManager(this);
			db.open();

			// Writes only notes still present in notes, so a note deleted since it was edited is
			// skipped.
			for (TableNote nota : noteModificate) {
				for (TableNote temp : notes) {
					if (temp.equals(nota)) { // only update updated notelist
						if (tavolo != null) {
							if (nota.equals(notaTavolo)) {
								// The live table's note is inserted at the first pause and updated
								// at the later ones. Every other edited note is always updated.
								if (isNewNote) {   // insert new tablenote
									db.inserisciNota(notaTavolo);
									isNewNote = false;
								} else
									db.modificaNota(notaTavolo);  // update existing
							} else
								db.modificaNota(nota);
						} else { // normal notelist (not accessed by live table)
							db.modificaNota(nota);
						}

						break;
					}
				}
			}
    		db.close();

    	}
    	super.onPause();
    }

    /**
     * Handles back itself and returns true so the key is consumed. It stores the editors, then
     * finishes, handing the updated table back as RESULT_OK when one came in.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
    		backPressed = true;

    		// In live-table mode this runs before notaTavolo is copied into the table, so the
    		// returned table carries the latest edits.
    		aggiornaNotaSelezionata();
    		
    		if(tavolo == null)
    			finish();
    		else {   	
    			// The table's name follows the note's table name.
    			tavolo.setNome(notaTavolo.getTableName());
    			tavolo.setTableNote(notaTavolo);

    			Intent intent = getIntent();
    			intent.putExtra("tavolo", tavolo);
    			setResult(RESULT_OK, intent);
    			finish();
    		}
    		
    		return true;
    	} else
    		return false;
    }
    
    /**
     * Puts the note returned by the phone editor back into notes and refreshes its row, the toast
     * and the total.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (resultCode == RESULT_OK && requestCode == RICHIESTA_MODIFICA_NOTA) {
      
    	  // The editor returns the whole note object under the same "notetavolo" key this screen
    	  // used to send it.
    	  TableNote nota = (TableNote) data.getSerializableExtra("notetavolo");
    	  // A list recreated meanwhile has reloaded its notes and lost the index: found by id.
    	  if (notaAperta < 0)
    		  for (notaAperta = notes.length - 1; notaAperta > 0 && notes[notaAperta].getTableId() != nota.getTableId(); notaAperta--);
    	  // When the index was lost, the scan runs down from the last index and stops at a match
    	  // or at index 0. For example, with three notes and a match at index 1, it checks 2, then
    	  // stops at 1.
    	  notes[notaAperta] = nota;
    	  
    	  /* update the row of the edited note */
    	  
    	  NoteAdapter adapter = (NoteAdapter) lista.getAdapter();
    	  View child = adapter.getRowViews()[notaAperta];
    	  // A row out of sight has no view: the adapter binds it from notes when shown.
    	  if (child != null) {
    	  
	    	  TextView nome = (TextView) child.findViewById(R.id.nome_notelist);
	    	  nome.setText(nota.getTableName());
    	  
	    	  TextView notaTv = (TextView) child.findViewById(R.id.nota_notelist);
	    	  String date = formatData(nota.getCreationDate());
	    	  notaTv.setText(Html.fromHtml("<font color=#FFCC33>" + date + "</font>&nbsp;&nbsp;&nbsp;" + nota.getNote()));

	    	  TextView profittoTv = (TextView) child.findViewById(R.id.profit_notelist);
    	  
	    	  // Same profit rule as the adapter: win/loss minus buy-in minus tips, blank when
	    	  // zero.
	    	  double profit = nota.getWinloss() - nota.getBuyin() - nota.getTips();
	    	  if(profit != 0) {
		  		  profittoTv.setText(formatProfit(profit));
		  		  if(profit > 0)
		  			  profittoTv.setTextColor(COLOR_PROFIT_POS);
		  		  else
		  			  profittoTv.setTextColor(COLOR_PROFIT_NEG);
	    	  } else
	    		  profittoTv.setText("");
    	  }
    	  
		  String text = getResources().getString(R.string.note_saved);
		  Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		  toast.show();
    	  
  	      setTotalProfit();
      }
    }
    
    /**
     * Labels a date "today" or "yesterday" only within the current month and year, and otherwise
     * prints it as dd-MM-yy. For example, now on the 15th and a note from the 14th of the same
     * month gives "yesterday". A note from the last day of the previous month, viewed on the 1st,
     * prints as a date.
     */
    private String formatData(Date data) {
    	Date now = new Date();
    	
    	String res;
    	
    	// The Date getters return month from 0 and year minus 1900, but only equality is tested
    	// here, so the offsets do not matter.
    	if(now.getMonth() == data.getMonth() && now.getYear() == data.getYear()) {
    		
    		int nowDay = now.getDate();
    		int lastModDay = data.getDate();
    		
    		if (nowDay == lastModDay) {
    			res = getResources().getString(R.string.today);
    		} else if (nowDay == lastModDay + 1) {
    			res = getResources().getString(R.string.yesterday);
    		} else {
    			res = format.format(data);
    		}
    		
    	} else {
    		res = format.format(data);
    	}
    	
    	return res;
    }
    
    /**
     * Trims Double.toString output to at most two decimals. For example, 117.0 becomes "$117",
     * 12.5 becomes "$12.50", 3.456 is cut (not rounded) to "$3.45", and -850.0 becomes "$-850".
     */
    private String formatProfit(double profit) {
    	String s = Double.toString(profit);
    	// A single digit after the point is either dropped when it is 0 or padded to two digits.
    	if(s.charAt(s.length() - 2) == '.') {
    		if (s.charAt(s.length() - 1) == '0')
    			s = s.substring(0, s.length() - 2);
    		else
    			s += "0";
    	} else if(s.contains(".")) {
    		// More than one decimal: the text is cut right after the second decimal digit.
    		int pos = s.indexOf(".");
    		s = s.substring(0, pos + 3);
    	}
    	
    	return "$" + s;
    }
    
    /**
     * Toggles email mode. Leaving delete mode first ensures only one checkable mode is active at a
     * time, and the empty screen never enters it.
     */
    private void attivaEmailMode() {
    	if(isEmailMode) {
    		rimuoviMenu();
    	} else {
    		if(isDeleteMode)
    			rimuoviMenu();

			if(!empty) {
				checkedBoxes = new LinkedList<Integer>();
				isEmailMode = true;
				showMenu();
			}
    	}
    }
    
    /**
     * Binds notes to rows and keeps each bound row's view by position, so the activity can repaint
     * a visible row without rebinding the whole list.
     */
    private class NoteAdapter extends ArrayAdapter<TableNote> {
		private TableNote[] data;
		private View rowView[];

    	/**
    	 * Sorts the given array in place, newest creation date first, and stores it back as notes,
    	 * so positions used anywhere in the activity match the rows.
    	 */
    	public NoteAdapter(Context context, int resource, int textViewResourceId, final TableNote[] data) {
    		super(context, resource, textViewResourceId, data);
    		this.data = data;
    		// One slot per note; a slot stays null until its row has been bound.
    		this.rowView = new View[data.length];
    		
    		// sort by creationDate desc
		    Arrays.sort(data, new Comparator<TableNote>() {
		    	public int compare(TableNote a, TableNote b) {
		    		int res = a.getCreationDate().compareTo(b.getCreationDate());
		    		return res*-1;
		    	}
		    });
		    
		    // keep the shared list in the sorted order
		    NoteListActivity.notes = data;
    	}
		
		/**
		 * Returns the live array, not a copy, so callers see the latest binding.
		 */
		public View[] getRowViews() {
			return rowView;
		}
		
    	/**
    	 * Chooses the normal or the checkable layout from the current mode, runs one-time
    	 * auto-selection, and fills date, name and profit. In a menu mode it also wires the tick
    	 * handlers for this position.
    	 */
    	@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
    		
    		final TableNote nota = data[position];
    		NoteHolder holder;
    		
    		if (convertView == null) {
    			
    			holder = new NoteHolder();
    			
    			// The layout is picked only when a view is inflated, while recycled views are
    			// reused as they are. showMenu and initList set a new adapter on each mode change,
    			// so the list inflates fresh views for the new mode.
    			if (!isDeleteMode && !isEmailMode)
    				convertView = getLayoutInflater().inflate(R.layout.notelist_item, null);
    			else
    				convertView = getLayoutInflater().inflate(R.layout.notelistcheckable_item, null);

    			holder.nota = (TextView) convertView.findViewById(R.id.nota_notelist);
    			holder.tavolo = (TextView) convertView.findViewById(R.id.nome_notelist);
    			holder.profit = (TextView) convertView.findViewById(R.id.profit_notelist);
    			holder.box = (CheckBox) convertView.findViewById(R.id.checkbox_notelist);

    			convertView.setTag(holder);
    		} else {
    			holder = (NoteHolder) convertView.getTag();
    		}
    		
   		
    		// On tablets without a live table, the first binding of row 0 selects it, while a menu
    		// mode clears the selection and the editors.
    		if (isTablet && position == 0 && tavolo == null) {
						if (!isDeleteMode && !isEmailMode) {
							if (!rowSelectionInitialized) {
								rowSelectionInitialized = true;
								selezionaRowLista(convertView, 0);
							}
						} else {
							if (lastRowSelected != -1) {
								lastRowSelected = -1;
								titolo.setText("");
								editTitolo.setText("");
								editNota.setText("");
							}
						}

					}
    		
    		// With a live table, its own note's row is the one auto-selected, found by table id
    		// wherever the sort put it.
    		if(tavolo != null && nota.getTableId() == notaTavolo.getTableId()) {
    		
	    		if (!isDeleteMode && !isEmailMode) {
	    			if(!rowSelectionInitialized) {
	    				rowSelectionInitialized = true;
	    				selezionaRowLista(convertView, position);
	    			}
	    		} else {
	    			if (lastRowSelected != -1) {
						lastRowSelected = -1;
						titolo.setText("");
						editTitolo.setText("");
						editNota.setText("");
	    			}
	    		}
    		
    		}
    		
    		// Tablet rows paint their own selected or normal colour; every other case uses the
    		// drawable selector.
    		if (isTablet && rowSelectionInitialized) {
				if (lastRowSelected == position)
					convertView.setBackgroundColor(COLOR_SELECTED);
				else
					convertView.setBackgroundColor(COLOR_NORMAL);
			}
    		else
    			convertView.setBackgroundResource(R.drawable.listitem_background_selector);
    		
    		// set item nota
    		Date lastMod = nota.getCreationDate();
    		// The row shows the creation date, not a modification date, labelled by formatData.
    		String date = formatData(lastMod);
    		holder.nota.setText(Html.fromHtml("<font color=#FFCC33>" + date + "</font>&nbsp;&nbsp;&nbsp;" + 
    				nota.getNote()));
    		
    		if (tavolo != null && nota.equals(notaTavolo))
				holder.tavolo.setText(getResources().getString(
						R.string.current_table)
						+ " "
						+ nota.getTableName());
    		else {
    			String nomeTavolo = nota.getTableName();
    			
    			if(nomeTavolo != null && !nomeTavolo.equals(""))
    	    		holder.tavolo.setText(nomeTavolo);
    			else
    				holder.tavolo.setText(" ");
    		}
    		
    		
    		// The profit figure is blank for zero and otherwise green for gain, red for loss.
    		double profit = nota.getWinloss() - nota.getBuyin() - nota.getTips();
    		if(profit != 0) {
    			holder.profit.setText(formatProfit(profit));
    			
    			if(profit > 0)
    				holder.profit.setTextColor(COLOR_PROFIT_POS);
    			else
    				holder.profit.setTextColor(COLOR_PROFIT_NEG);
    		}
    		else
    			holder.profit.setText("");
    			
    		
    		// Only checkable rows reach this cast; the checkbox field is looked up only in the
    		// checkable layout.
    		if(isDeleteMode || isEmailMode) {

    			final CheckableRelativeLayout layout = (CheckableRelativeLayout) convertView;

    			layout.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					final CheckBox box = layout.getCheckBox();
    					
    					// Position is final and captured by the listener, so each click toggles
    					// the row this view was bound to.
    					if(checkedBoxes.contains(position)) {
    						layout.setChecked(false);
    						// The cast to Integer makes remove delete the value, not the element
    						// at that index. For example, with ticks [4, 0], removing position 0
    						// leaves [4], not [0].
    						checkedBoxes.remove((Integer) position);
    						box.setButtonDrawable(R.drawable.checkbox);
    					} else {
    						layout.setChecked(true);
    						checkedBoxes.add(position);
    						box.setButtonDrawable(R.drawable.checkbox_checked);
    					}
    					
    				}
    			});

    			// must explicitly invoke method because it won't bubble up the click on the checkbox
    			holder.box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
    					if(checkedBoxes.contains(position)) {
    						layout.setChecked(false);
    						checkedBoxes.remove((Integer) position);
    						((CheckBox) v).setButtonDrawable(R.drawable.checkbox);
    					} else {
    						layout.setChecked(true);
    						checkedBoxes.add(position);
    						((CheckBox) v).setButtonDrawable(R.drawable.checkbox_checked);
    					}
						
					}
				});

    			// Restores the tick drawable when a row is rebound after scrolling, because the
    			// tick state lives in checkedBoxes and not in the view.
    			if(checkedBoxes.contains(position))
    				holder.box.setButtonDrawable(R.drawable.checkbox_checked);
    			else
    				holder.box.setButtonDrawable(R.drawable.checkbox);
    		}

    		// A recycled view leaves the position it showed before.
    		for (int i = 0; i < rowView.length; i++)
    			if (rowView[i] == convertView)
    				rowView[i] = null;
    		// Stored after the old slot is cleared, so each view is held under one position only.
    		rowView[position] = convertView;
    		
    		return convertView;
    	}
    }
    
    /**
     * Toggles delete mode, mirroring attivaEmailMode: it leaves email mode first and does nothing
     * on the empty screen.
     */
    private void attivaDeleteMode() {
    	if(isDeleteMode) {
    		rimuoviMenu();
    	} else {
    		if(isEmailMode)
    			rimuoviMenu();
    		
    		if(!empty) {
    			checkedBoxes = new LinkedList<Integer>();
    			isDeleteMode = true;
    			showMenu();
    		}
    	}
    }
    
    /**
     * Rebuilds the list with checkable rows for the current mode, hides the total and shows the
     * bottom bar wired to send or remove.
     */
    private void showMenu() {
		// The checkable resource is only passed to the base adapter; getView chooses the layout
		// from the mode flags.
		NoteAdapter adapter = new NoteAdapter(NoteListActivity.this, R.layout.notelistcheckable_item, R.id.nome_notelist, notes);
		ListView lv = (ListView) findViewById(R.id.lista_note);
		lv.setAdapter(adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		/* hide total profit layout */
		RelativeLayout totalProfit = (RelativeLayout) findViewById(R.id.totalprofit_layout);
		totalProfit.setVisibility(View.INVISIBLE);
		
		/* show menu */
		menu.setVisibility(View.VISIBLE);
		
		// The bar gets its natural height while shown; rimuoviMenu collapses it to 0 high.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menu.setLayoutParams(lp);
		
		TextView text = (TextView) menu.findViewById(R.id.menu_text);
		Drawable img;
		
		if(isEmailMode) {
			text.setText(R.string.send_email);
			img = getResources().getDrawable(R.drawable.email);
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					emailNoteSelezionate();
				}
			});
			
		} else {
			text.setText(R.string.remove);
			img = getResources().getDrawable(R.drawable.ic_menu_delete);
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					eliminaNoteSelezionate();
				}
			});
		}
		
		// Set bounds of our image.
	    int dim = img.getIntrinsicHeight();
	    img.setBounds(0, 0, dim, dim);
	    text.setCompoundDrawables(img, null, null, null);
	}
    
    /**
     * Sends the ticked notes as one plain-text email through the system chooser. With nothing
     * ticked it only shows a toast. In both cases the mode ends.
     */
    private void emailNoteSelezionate() {
    	
    	if(checkedBoxes.size() == 0) {
    		Toast toast = Toast.makeText(this, R.string.nonote, Toast.LENGTH_SHORT);
    		toast.show();
    		rimuoviMenu();
    	} else {
	    	String body="";
	    	
	    	// Notes appear in the order they were ticked, not in list order.
	    	for(Integer i : checkedBoxes) {
	    		TableNote nota = notes[i];
	    		body += "Table name: " + nota.getTableName() + "\n\n";
	    		body += "Buy-in: " + formatProfit(nota.getBuyin()) + "  | Win/loss: " + formatProfit(nota.getWinloss())
	    				+ "  | Tips: " + formatProfit(nota.getTips()) + "\n\n";
	    		body += "Note: " + nota.getNote() + "\n\n";
	    		body += "-------------------------------------------\n\n";
	    	}
	    	
	        Intent i = new Intent(Intent.ACTION_SEND);
	        // This MIME type limits the chooser to apps that handle mail messages.
	        i.setType("message/rfc822");
	        
	        // A single note uses its table name as the subject; several notes use a fixed subject.
	        if(checkedBoxes.size() == 1)
	        	i.putExtra(Intent.EXTRA_SUBJECT, notes[checkedBoxes.get(0)].getTableName());
	        else
	        	i.putExtra(Intent.EXTRA_SUBJECT, "Poker Notes Live");
	        i.putExtra(Intent.EXTRA_TEXT, body);
	        
	        try {
	            startActivity(Intent.createChooser(i, "Send mail..."));
	        } catch (ActivityNotFoundException ex) {
	            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	        }
	        
	        rimuoviMenu();
    	}
    	
    }
    
    /**
     * Splits notes into kept and ticked by position, then asks for confirmation before deleting
     * anything.
     */
    private void eliminaNoteSelezionate() {
    	LinkedList<TableNote> temp = new LinkedList<TableNote>();
    	final LinkedList<TableNote> toBeDel = new LinkedList<TableNote>();
    	
    	// Positions index the same sorted array the rows were built from, so the ticks line up
    	// with the notes.
    	for(int i=0; i<notes.length; i++) {
    		if(!checkedBoxes.contains(i))
    			temp.add(notes[i]);
    		else
    			toBeDel.add(notes[i]);
    	}


    	
    	// With nothing ticked, the dialog is skipped and the mode simply ends.
    	if(toBeDel.size()!=0) {
    		
    		final LinkedList<TableNote> temp2 = temp;
    		
	    	/* show dialog for confirmation */
	    	new AlertDialog.Builder(this)
	        .setTitle(R.string.delete_notes_title)
	        .setMessage(R.string.delete_notes_confirm)
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	            public void  onClick(DialogInterface dialog, int which) {
	                // Only reachable in the full version, whose delete button is the only path
	                // here and where dbManager was created.
	                dbManager.open();
	            	
	            	for(TableNote n : toBeDel)
	            		dbManager.eliminaNota(n);

		        	dbManager.close();
		        	// The kept notes become the new array, and rimuoviMenu then rebuilds the list
		        	// from it.
		        	notes = temp2.toArray(new TableNote[temp2.size()]);
		        	
		        	rimuoviMenu();
		        	setTitle();
		        	setTotalProfit();
	            }
	        })
	        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	            
	            // Cancelling keeps every note and only leaves delete mode.
	            public void onClick(DialogInterface dialog, int which) {
	            	rimuoviMenu();
	            }
	        })
	        .show();
	    	
	    	// The dialog does not block, so this runs while it is still open, before notes has
	    	// changed.
	    	setTitle();
	    	
    	} else {
    		Toast toast = Toast.makeText(this, R.string.nonote, Toast.LENGTH_SHORT);
    		toast.show();
    		rimuoviMenu();
    	}
    }
    
    
    /**
     * Leaves either menu mode: it shows the total again, collapses the bar, clears both flags and
     * rebuilds the normal list.
     */
    private void rimuoviMenu() {
    	RelativeLayout totalProfit = (RelativeLayout) findViewById(R.id.totalprofit_layout);
    	totalProfit.setVisibility(View.VISIBLE);
    	
    	/* hide menu */
    	menu.setVisibility(View.INVISIBLE);
		
		// A height of 0 keeps the bar in the layout without taking any space.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menu.setLayoutParams(lp);
		
		isDeleteMode = false;
		isEmailMode = false;
		
		// Must follow clearing the flags, so the new adapter inflates normal rows and
		// auto-selection runs again.
		initList();
    }

	
	
/**
 * Row view cache stored as the tag, so a recycled row skips the findViewById lookups; box is null
 * for rows built from the normal layout.
 */
private static class NoteHolder {
	public TextView tavolo;
	public TextView nota;
	public TextView profit;
	public CheckBox box;
}
}
