/*
 * Edits one poker player's notes, five profile counters, name, icon, tag and chip count, then
 * hands the result back to the caller. onCreate copies the player's fields into working fields and
 * builds either a tabbed layout or an inline one with toggle buttons. A quick-action popup opens
 * managed dialogs that change the working fields and the header. salva() rebuilds a player from
 * the working fields and stores it when it differs. onPause runs salva() unless Undo was
 * confirmed, and Done or Back run it through saveAndFinish(), which sets the activity result.
 */
package com.bellatro.pokernoteslive;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PlayerActivity extends TabActivity {

	/**
	 * Managed dialog ids dispatched by onCreateDialog; each must be distinct.
	 */
	private final static int ICON_DIALOG = 0;
	private final static int TAG_DIALOG = 1;
	private final static int	NAME_DIALOG = 2;
	private final static int NOMETAG_DIALOG = 3;
	private static final int CHIPS_DIALOG = 4;
	private static final int ERROR_NUMBER_DIALOG = 5;
	
	/**
	 * Action ids of the quick-action popup items, mapped to dialog ids in onItemClick.
	 */
	private final static int ID_NOME = 1;
	private final static int ID_ICON = 2;
	private final static int ID_TAG = 3;
	private final static int ID_CHIPS = 4;
	
	/**
	 * Note editors in the order general, preflop, postflop; salva() reads all three, so every slot
	 * must be filled before a save can run.
	 */
	private EditText[] viewNote;
	/**
	 * Profile counter fields, bound either in onCreate or only when the profile tab's content is
	 * created, so slots may still be null.
	 */
	private EditText[] viewProfilo;
	/**
	 * Working copy of the five profile values; the plus and minus buttons stop at 10 and -10.
	 */
	private int[] profilo;
	private boolean isTablet = LiveTableActivity.isTablet();
	/**
	 * Static, so it outlives a recreated activity; salva() may already have replaced it with the
	 * saved player.
	 */
	private static Giocatore giocatore;
	private Tag tag;
	private String nome;
	private Icona icona;
	/**
	 * Row chosen in the tag dialog; Edit is disabled while it is 0.
	 */
	private int indTag = 0;
	/**
	 * Row restored by the tag dialog's Cancel.
	 */
	private int selTagPrec;
	private int chips;
	private boolean isLargeScreen;
	public static final int COLORE_TABTEXT = Color.parseColor("#3D3D3D");
	public static final int COLORE_NOCHIPS = Color.parseColor("#868686");
	/**
	 * Colour of an untagged player's name, as the header's layout sets it.
	 */
	public static final int COLORE_NOTAG = Color.parseColor("#3D3D3D");
	/**
	 * Groups thousands with the Italian separator, e.g. 1234567 becomes 1.234.567.
	 */
	private static DecimalFormat formatter = new DecimalFormat("###,###",
			new DecimalFormatSymbols(Locale.ITALY));
	private DBManager dbManager;
	/**
	 * Carried unchanged into each player that salva() builds.
	 */
	private File pictureFile;
	/**
	 * Set by Undo, so the pause that follows finish() does not save the edits.
	 */
	private boolean annullato = false;
	/**
	 * Set once salva() keeps a change, so Done after a pause that already saved still returns it.
	 */
	private boolean salvato = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dbManager = new DBManager(this);
		
		isLargeScreen = getResources().getBoolean(R.bool.isLargeScreen);
		// The intent is read only on a fresh start; after recreation the static player is reused.
		if(savedInstanceState == null) {
			Intent intent = getIntent();
			giocatore = (Giocatore)intent.getSerializableExtra("Giocatore");
		}
		// No player to edit: end with RESULT_CANCELED before any view is touched.
		if(giocatore == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		nome = giocatore.getNome();
		icona = giocatore.getIcona();
		tag = giocatore.getTag();
		chips = giocatore.getChips();
		profilo = new int[5];
		pictureFile = giocatore.getPictureFile();
		// Copies the five values into a new array, so the counter buttons change this array until
		// salva() stores it.
		System.arraycopy(giocatore.getProfilo(), 0, profilo, 0, profilo.length);
		String[] note = giocatore.getNote();
		
		TextView tv = (TextView) findViewById(R.id.nomegiocatoreheader);
		tv.setText(nome);
		
		// An untagged player keeps the colour the layout gives the header.
		if(!tag.equals(Tag.NESSUNA_TAG))
			tv.setTextColor(tag.getColore());
		
		tv = (TextView) findViewById(R.id.chipsheader);
				
		// A zero count shows the no-chip-stack text in grey instead of a formatted 0.
		if(chips == 0) {
			tv.setText(getResources().getString(R.string.nochipstack));
			tv.setTextColor(COLORE_NOCHIPS);
		} else {
			String chipsstr = formatter.format(chips);
			tv.setText(chipsstr);
		}
		
		// An icon id of 0 leaves the header image as the layout sets it.
		if(icona.getIcona() != 0) {
			ImageView iv = (ImageView) findViewById(R.id.iconagiocatoreheader);
			iv.setImageResource(icona.getIcona());
		}
		
		viewNote = new EditText[3];
		viewProfilo = new EditText[5];
		
		initSaveCancelBtns();
		// Layout without inline note fields: notes and profile go into tabs
		if(findViewById(R.id.general_edit)==null) {
			TabHost mTabHost = getTabHost();

			// The editors must exist before setupTab, because createTabView reads each note's text
			// to decide whether its tab shows the note icon.
			for(int i = 0; i < 3; i++) {
				EditText et = new EditText(this);
				et.setBackgroundResource(R.drawable.edittext_orange);
				et.setGravity(Gravity.TOP);
				et.setHint(R.string.hintnote);
				et.setRawInputType(InputType.TYPE_CLASS_TEXT);
				// Keeps the text class set above and adds the multi-line flag.
				et.setRawInputType(et.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				et.setText(note[i]);
				et.setMinLines(20);
				viewNote[i] = et;
			}
			mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

			Resources res = getResources();

			// Landscape uses the full tab titles; portrait uses short fixed labels.
			if(res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setupTab(res.getString(R.string.general),mTabHost,viewNote[0],0);
				setupTab(res.getString(R.string.preflop),mTabHost,viewNote[1],1);
				setupTab(res.getString(R.string.postflop),mTabHost,viewNote[2],2);
				setupProfileTab(mTabHost,getResources().getString(R.string.profile));
			} else {
				setupTab("GEN",mTabHost,viewNote[0],0);
				setupTab("PRE",mTabHost,viewNote[1],1);
				setupTab("POST",mTabHost,viewNote[2],2);
				setupProfileTab(mTabHost,"+/-");
			}
		} else {
			getTabWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) { }			
			});
			viewNote[0] = (EditText) findViewById(R.id.general_edit);
			viewNote[1] = (EditText) findViewById(R.id.preflop_edit);
			viewNote[2] = (EditText) findViewById(R.id.postflop_edit);
			
			View layout = findViewById(R.id.player_layout);
			
			// Inline layout: the profile fields sit in the main layout, so they are bound and
			// filled right away.
			initEditTextsProfilo(layout);
			initBottoniProfilo(layout);
									
			final ToggleButton genbtn = (ToggleButton) findViewById(R.id.general_btn);
			final ToggleButton prebtn = (ToggleButton) findViewById(R.id.preflop_btn);
			final ToggleButton postbtn = (ToggleButton) findViewById(R.id.postflop_btn);
			
			// Focusing a note field unchecks the other two toggle buttons and performs a click on
			// its own.
			for(int i = 0; i < viewNote.length; i++) {
				EditText temp = viewNote[i];
				temp.setText(note[i]);
				temp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							int id = v.getId();
							if(id == R.id.general_edit) { 
								prebtn.setChecked(false);
								postbtn.setChecked(false);
								genbtn.performClick();
							} else if(id == R.id.preflop_edit) {
								postbtn.setChecked(false);
								genbtn.setChecked(false);
								prebtn.performClick();
							} else if(id == R.id.postflop_edit) {
								prebtn.setChecked(false);
								genbtn.setChecked(false);
								postbtn.performClick();
							}
						}
					}
				});
			}
		}
		Resources res = getResources();
		ActionItem nameItem = new ActionItem(ID_NOME, 
				res.getString(R.string.namedialogtitle), getResources().getDrawable(R.drawable.edit_player));
		ActionItem iconItem = new ActionItem(ID_ICON, 
				res.getString(R.string.icondialogtitle), getResources().getDrawable(R.drawable.smile));
		ActionItem tagItem = new ActionItem(ID_TAG, 
				res.getString(R.string.tagdialogtitle), getResources().getDrawable(R.drawable.tag_player));
		ActionItem chipsItem = new ActionItem(ID_CHIPS, 
				res.getString(R.string.chipstitle), getResources().getDrawable(R.drawable.chips));
				
		// Each item opens its managed dialog; showDialog creates it once through onCreateDialog
		// and reuses it afterwards.
		final QuickAction mQuickAction 	= new QuickAction(this);
		
		mQuickAction.addActionItem(nameItem);
		mQuickAction.addActionItem(iconItem);
		mQuickAction.addActionItem(tagItem);
		mQuickAction.addActionItem(chipsItem);
		
		//Set listener for action item clicked
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				switch(actionId) {
				case ID_NOME:
					showDialog(NAME_DIALOG);
					break;
				case ID_ICON:
					showDialog(ICON_DIALOG);
					break;
				case ID_TAG:
					showDialog(TAG_DIALOG);
					break;
				case ID_CHIPS:
					showDialog(CHIPS_DIALOG);
					break;
				}
			}
		});	
		// The popup is shown anchored to the header button; the Menu key reaches it too, through
		// onKeyUp.
		Button popupBtn = (Button) findViewById(R.id.opzioniheader);
		popupBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQuickAction.show(v);
			}
		});
	}

	/**
	 * Done saves and returns through saveAndFinish(); Undo asks for confirmation first.
	 */
	private void initSaveCancelBtns() {
		RelativeLayout save = (RelativeLayout) findViewById(R.id.donebtn);
		RelativeLayout undo = (RelativeLayout) findViewById(R.id.undobtn);

		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
		undo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PlayerActivity.this)
				.setTitle(R.string.undo_confirm)
				.setMessage(R.string.undo_quit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						annullato = true;
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
			}
		});
	}
	
	/**
	 * Adds a note tab whose content is the editor already built, so text typed there stays in
	 * viewNote[pos] for salva().
	 */
	private void setupTab(final String tag, TabHost mTabHost, 
			final EditText content,final int pos) {
		View tabview = createTabView(mTabHost.getContext(), tag, pos);
		TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabContentFactory() {
			public View createTabContent(String tag) {return content;}});
		mTabHost.addTab(setContent);
	}

	/**
	 * Inflates a tab label and reveals its note icon when viewNote[pos] already holds text, e.g. a
	 * saved preflop note marks the PRE tab.
	 */
	private View createTabView(final Context context, final String text, int pos) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.tab_bg, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		String testo = viewNote[pos].getText().toString();
		if(testo != null && !testo.equals("")) {
			view.findViewById(R.id.iconanote_tab).setVisibility(View.VISIBLE);
		}
		tv.setText(text);
		tv.setTextColor(COLORE_TABTEXT);
		return view;
	}

	/**
	 * The content is built on demand: the factory inflates the profile layout and only then binds
	 * viewProfilo and the buttons, so viewProfilo holds nulls until the tab host asks for it.
	 */
	private void setupProfileTab(TabHost mTabHost, final String title) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View tabView = inflater.inflate(R.layout.tab_bg, null);
		TextView tv = (TextView) tabView.findViewById(R.id.tabsText);
		tv.setText(title);
		tv.setTextColor(COLORE_TABTEXT);
		TabSpec setContent = mTabHost.newTabSpec(title).setIndicator(tabView)
				.setContent(new TabContentFactory() {
					public View createTabContent(String tag) {
						View content = getLayoutInflater().inflate(
								R.layout.player_profile, null);
						
						initEditTextsProfilo(content);
						initBottoniProfilo(content);
						
						return content;
					}
				});
		mTabHost.addTab(setContent);
	}

	/**
	 * Binds the five counter fields in profilo's order and shows the current values.
	 */
	private void initEditTextsProfilo(View parent) {
		viewProfilo[0] = ((EditText)parent.findViewById(R.id.skills_edit));
		viewProfilo[1] = ((EditText)parent.findViewById(R.id.hands_edit));
		viewProfilo[2] = ((EditText)parent.findViewById(R.id.preaggr_edit));
		viewProfilo[3] = ((EditText)parent.findViewById(R.id.postaggr_edit));
		viewProfilo[4] = ((EditText)parent.findViewById(R.id.showdowns_edit));
		
		initValoriProfilo();
	}

	private void initValoriProfilo() {
		// Skips when the fields are not bound yet; the first slot stands for all five.
		if(viewProfilo != null && viewProfilo[0] != null)
			for(int i = 0; i < profilo.length; i++) {
				// Positive values get a plus sign: 3 shows as +3, 0 as 0, -2 as -2.
				int val = profilo[i];
				if(val > 0)
					viewProfilo[i].setText("+"+val);
				else
					viewProfilo[i].setText(String.valueOf(val));
			}
	}

	/**
	 * Pairs each counter's minus and plus buttons with its profilo index, 0 to 4.
	 */
	private void initBottoniProfilo(View parent) {
		addListenerToProfileBtn(parent.findViewById(R.id.skills_minus_btn),0,false);
		addListenerToProfileBtn(parent.findViewById(R.id.skills_plus_btn),0,true);
		addListenerToProfileBtn(parent.findViewById(R.id.hands_minus_btn),1,false);
		addListenerToProfileBtn(parent.findViewById(R.id.hands_plus_btn),1,true);
		addListenerToProfileBtn(parent.findViewById(R.id.preaggr_minus_btn),2,false);
		addListenerToProfileBtn(parent.findViewById(R.id.preaggr_plus_btn),2,true);
		addListenerToProfileBtn(parent.findViewById(R.id.postaggr_minus_btn),3,false);
		addListenerToProfileBtn(parent.findViewById(R.id.postaggr_plus_btn),3,true);
		addListenerToProfileBtn(parent.findViewById(R.id.showdowns_minus_btn),4,false);
		addListenerToProfileBtn(parent.findViewById(R.id.showdowns_plus_btn),4,true);
		
	}

	private void addListenerToProfileBtn(View btn,final int ind,boolean isPlus) {
		if(isPlus)
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A value at 10 is left alone: 9 steps to +10, and the next tap does nothing.
					if(profilo[ind] != 10) {
						int val = ++profilo[ind];
						if(val > 0)
							viewProfilo[ind].setText("+"+val);
						else
							viewProfilo[ind].setText(String.valueOf(val));
					}
						
				}
			});
		else
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Mirror of the plus button: a value at -10 is not lowered further.
					if(profilo[ind] != -10) {
						int val = --profilo[ind];
						if(val > 0)
							viewProfilo[ind].setText("+"+val);
						else
							viewProfilo[ind].setText(String.valueOf(val));	
					}
				}
			});
	}

	/**
	 * Builds each managed dialog once; an id not listed yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		
		case ICON_DIALOG:
			dialog = creaIconDialog();
			break;
		case TAG_DIALOG:
			dialog = creaTagDialog();
			break;
		case NAME_DIALOG:
			dialog = creaNameDialog();
			break;
		case NOMETAG_DIALOG:
			dialog = creaNomeTagDialog();
			break;
		case CHIPS_DIALOG:
			dialog = creaChipsDialog();			
			break;
		case ERROR_NUMBER_DIALOG:
			dialog = creaErrorDialogNumber();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Runs before every showing of a managed dialog. With a row past the first selected, the tag
	 * dialog gets an adapter over a fresh Tag.getTags list, so a renamed tag shows its new name,
	 * and indTag is checked again; with the first row, Edit is disabled.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case TAG_DIALOG:
			AlertDialog alert = (AlertDialog) dialog;			
			if(indTag > 0) {
				Tag[] options = Tag.getTags(this);
				TagAdapter adapter = new TagAdapter(this, R.layout.rigalistatag, R.id.nometag, options);
				ListView lv = alert.getListView();
				lv.setAdapter(adapter);
				lv.setItemChecked(indTag, true);
			}
			else {
				Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
				b.setEnabled(false);
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}
	
	/**
	 * Close returns to the chips dialog. The limit in the message is Integer.MAX_VALUE, above
	 * which parseInt fails.
	 */
	private Dialog creaErrorDialogNumber() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Invalid number");
		builder.setMessage("Insert a number between 0 and 2147483647.");
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				showDialog(CHIPS_DIALOG);
			}
		});
		return builder.create();
	}
	
	private Dialog creaChipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.chipstitle);
		final TextView tv = (TextView) findViewById(R.id.chipsheader);
		final EditText v = new EditText(this);
		v.setSingleLine();
		// Cleared only here, at creation; the dialog is reused, so a later showing keeps the last
		// entry.
		v.setText("");
		// Digits only, so no sign can be typed.
		v.setKeyListener(DigitsKeyListener.getInstance());
		builder.setView(v);
		
		builder.setPositiveButton(R.string.okbutton, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					String testo = v.getText().toString();
					// An empty entry keeps the current count; a value too large for an int, e.g.
					// 3000000000, makes parseInt throw and opens the error dialog.
					if(testo != null && !testo.equals("")) {
						chips = Integer.parseInt(testo);

						String chipsstr = formatter.format(chips);
						tv.setText(chipsstr);
						// A count set here is shown in black, replacing the grey no-chips colour;
						// 0 shows as a formatted 0.
						tv.setTextColor(getResources().getColor(android.R.color.black));
						if(chips < 0)
							throw new NumberFormatException();
					}						
				} catch (NumberFormatException ex) {
					showDialog(ERROR_NUMBER_DIALOG);
				}											
			}
		});
		
		builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}
	
	/**
	 * Renames the selected tag both in Tag and in the database, then reopens the tag dialog;
	 * Cancel also goes back to it, while OK with an empty name just closes.
	 */
	private Dialog creaNomeTagDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Edit tag name");
		final EditText v = new EditText(this);
		builder.setView(v);
		v.setSingleLine();

		builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String testo = v.getText().toString();
				if(testo != null && !testo.equals("")) {
					Tag.changeName(indTag,testo);
					dbManager.open();
					dbManager.updateTagName(Tag.getTags(PlayerActivity.this)[indTag], testo);
					dbManager.close();
					showDialog(TAG_DIALOG);
				}
			}
		});

		builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialog(TAG_DIALOG);
			}
		});
		return builder.create();
	}

	/**
	 * Runs once, because the dialog is managed; the list is taken from Tag.getTags at this moment.
	 */
	private Dialog creaTagDialog() {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tagdialogtitle);
		selTagPrec = indTag;
		final Tag[] options = Tag.getTags(this);
		TagAdapter adapter = new TagAdapter(this, R.layout.rigalistatag, R.id.nometag, options);
		
		builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Applies the highlighted row and colours the header name, using COLORE_NOTAG for
				// no tag.
				tag = options[indTag];
				selTagPrec = indTag;
				TextView tv = (TextView) findViewById(R.id.nomegiocatoreheader);
				if(!tag.equals(Tag.NESSUNA_TAG)) {
					tv.setTextColor(tag.getColore());
				}
				else
					tv.setTextColor(COLORE_NOTAG);
			}
		});
		builder.setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {

			showDialog(NOMETAG_DIALOG);

		}
	});
		builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Drops a row tapped before Cancel, so the next OK applies the earlier choice.
				indTag = selTagPrec;
				dialog.cancel();
			}
		});
		// Preselects the first tag whose colour equals the player's, or row 0 when none matches;
		// tags are matched by colour, not by name.
		int sel = 0;
		for(int i = 0; i < options.length; i++)
			if(options[i].getColore() == tag.getColore()) {
				sel = i;
				break;
			}
		// OK without a tap, and Cancel, keep the player's own tag.
		indTag = selTagPrec = sel;
		builder.setSingleChoiceItems(adapter, sel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Edit is enabled for every row except the first.
				indTag = which;
				AlertDialog alert = (AlertDialog) dialog;				
				if(indTag > 0) {			
					Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
					b.setEnabled(true);
				}
				else {
					Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
					b.setEnabled(false);
				}
			}
		});
		return builder.create();
	}

	private Dialog creaNameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.namedialogtitle);
		final TextView tv = (TextView) findViewById(R.id.nomegiocatoreheader);
		final EditText v = new EditText(this);
		v.setSingleLine();
		builder.setView(v);		
		
		builder.setPositiveButton(R.string.okbutton, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Duplicates are checked against the players TableActivity returns, by exact,
				// case-sensitive name; null entries are skipped. The player's own unchanged name
				// counts as a clash if that list holds the player.
				Giocatore[] giocatori = TableActivity.getPlayers();
				String testo = v.getText().toString();
				// An empty entry keeps the name, as an empty chips entry keeps the chips.
				if(testo.equals(""))
					return;
				
				if(giocatori != null && testo != null && !testo.equals("")) {
					for(Giocatore g : giocatori) {
						if(g != null && g.getNome().equals(testo)) {
							// On a clash the name is not applied; OK on this alert reopens the
							// name dialog.
							new AlertDialog.Builder(PlayerActivity.this)
							.setTitle(R.string.namenotvalid)
							.setMessage(R.string.namenotvalid_desc)
							.setNeutralButton(R.string.okbutton, 
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											showDialog(NAME_DIALOG);
										}
									}).show();
							return;
						}
					}
				}
				nome = testo;
				tv.setText(nome);
			}
		});
		
		builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	private Dialog creaIconDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.icondialogtitle);

		final Icona[] options = Icona.ICONE_DEFAULT;
		final ImageView iconaView = (ImageView) findViewById(R.id.iconagiocatoreheader);
		
		ArrayAdapter<Icona> adapter = new ArrayAdapter<Icona>(this,
				R.layout.rigalistaicona, R.id.itemLabel, options) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(R.id.itemLabel);
				int icona;
				// Row 0 shows the tag_none drawable instead of its own icon.
				if(position == 0)
					icona = R.drawable.tag_none;
				else
					icona = options[position].getIcona();
				tv.setCompoundDrawablesWithIntrinsicBounds(icona,0,0,0);
				// 20 dp converted to pixels and rounded: at density 1.5 it is 20*1.5+0.5 = 30.5,
				// so 30.
				final float scale = getResources().getDisplayMetrics().density;
				int padding = (int) (20 * scale + 0.5f);
				tv.setCompoundDrawablePadding(padding);
				return v;
			}
		};

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Changes only the working icon and the header; the player changes at the next
				// salva().
				icona = options[which];
				iconaView.setImageResource(icona.getIcona());
				dialog.cancel();
			}
		});
		return builder.create();
	}

	/**
	 * Any pause, a rotation included, saves the working fields unless Undo was confirmed.
	 */
	protected void onPause() {
		super.onPause();
		if(!annullato)
			salva();
	}

	/**
	 * RESULT_OK with the updated player only when salva() found a difference, now or at an earlier
	 * pause. An unchanged player ends with RESULT_CANCELED.
	 */
	private void saveAndFinish() {
		// salvato covers edits already kept by an earlier pause, which a new salva() no longer
		// sees as a difference.
		boolean saved = salva() || salvato;
		if(saved) {
			Intent intent = getIntent();
			// The launching intent is reused as result data, carrying the player salva() built.
			intent.putExtra("Giocatore", giocatore);
			setResult(RESULT_OK,intent);
			finish();
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	/**
	 * Builds a player from the working fields, keeping the current player's last table and
	 * picture, and compares it with equals.
	 */
	private boolean salva() {
		String[] note = {viewNote[0].getText().toString(),
				viewNote[1].getText().toString(),viewNote[2].getText().toString()};
		
		Giocatore nuovo = new Giocatore(nome,note,tag,icona,chips,giocatore.getUltimoTavolo(),pictureFile);
		nuovo.setProfilo(profilo);
		boolean changed = false;
		if(!nuovo.equals(giocatore)) {
			changed = salvato = true;
			// The new player takes over the current player's ID, so the stored player keeps the
			// same ID.
			nuovo.setID(giocatore.getID());
			// A change that soloChipsDiverse reports is not written to the database, but it still
			// replaces giocatore, so the caller receives the new count.
			if(!giocatore.soloChipsDiverse(nuovo)) {
				dbManager.open();
				dbManager.upsertPlayer(nuovo);
				dbManager.close();
			}
			// Later saves compare against this player, so the same edits are not written twice.
			giocatore = nuovo;
		}
		return changed;
	}
	
	/**
	 * Menu opens the quick-action popup and Back saves and finishes; both are consumed, and other
	 * keys return false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			findViewById(R.id.opzioniheader).performClick();
			result = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) {
			saveAndFinish();
			result = true;
		}
		return result;
	}
}
