/*
 * Lists the saved players alphabetically, loaded through DBManager, and leaves out any player
 * already seated at TableActivity's table. It lets the user open, delete or email players, or pick
 * one when started in SELECT_PLAYER_MODE. On phones a tap opens PlayerActivity for a result, which
 * replaces that row's player. On tablets a tap loads the player into a detail pane with three note
 * tabs, a profile tab and popup dialogs for name, icon, tag and chips. The pane edits working
 * fields that aggiornaGiocatoreSelezionato copies into the current player before another row is
 * shown, before a mode switch and on the done button, queuing it in giocatoriModificati for
 * onPause to write to the database. PlayerAdapter builds the rows, records the view bound to each
 * position so rows can be restyled in place, and shares mode, checkedBoxes and indChecked with the
 * activity.
 */
package com.bellatro.pokernoteslive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * A TabActivity so getTabHost and getTabWidget are available; the tablet layout's TabHost holds
 * the three note tabs and the profile tab built in onCreate.
 */
public class PlayerListActivity extends TabActivity {
    
    /**
     * List modes stored in mode by each new PlayerAdapter; SELECT_PLAYER_MODE is also read from
     * the starting intent into modalità, which keeps it while mode moves between normal, delete
     * and email.
     */
    public static final int NORMAL_MODE=0, DELETE_MODE=1, SELECT_PLAYER_MODE=2, EMAIL_MODE=3;
    
	/**
	 * Read once when the activity is built; it picks between the phone flow, where each row opens
	 * PlayerActivity, and the tablet detail pane.
	 */
	private boolean isTablet=LiveTableActivity.isTablet();

	/**
	 * Request code for PlayerActivity, matched in onActivityResult so other results are ignored.
	 */
	private final static int RICHIESTA_DATI_GIOCATORE=0;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog and shown with showDialog.
	 */
	private final static int 	ICON_DIALOG=0, 
								TAG_DIALOG=1, 
								NAME_DIALOG=2, 
								NOMETAG_DIALOG=3,
								CHIPS_DIALOG=4,
								ERROR_NUMBER_DIALOG=5;
	
	public final static int MENU_HEIGHT=50;
	
	/**
	 * Static, so every instance of this activity shares the array; onCreate reloads it and
	 * deletion replaces it, and its indexes are the list positions used by the adapter,
	 * checkedBoxes, indChecked and giocatoreSelezionato.
	 */
	private static Giocatore[] giocatori;
	/**
	 * Groups thousands with the Italian separator, so 1500000 chips is shown as 1.500.000.
	 */
	private static DecimalFormat formatter=new DecimalFormat("###,###", new DecimalFormatSymbols(Locale.ITALY));

	/**
	 * Action ids of the QuickAction popup items, mapped to dialogs in its click listener.
	 */
	private final static int 	ID_NOME=1,
								ID_TAG=3,
								ID_ICON=2,
								ID_CHIPS=4;
	/**
	 * Tablet row backgrounds: the row shown in the pane is highlighted, and every other row is
	 * reset to the normal colour when bound.
	 */
	private static final int COLOR_NORMAL=Color.parseColor("#F6F6F6"),
							 COLOR_SELECTED=Color.parseColor("#FFBD3E");
	
	/**
	 * Set by the phone row click and read in onActivityResult; a rebuilt activity starts again at
	 * -1, which triggers the lookup by id there.
	 */
	private int giocatoreSelezionato=-1;	//indice del giocatore correntemente selezionato
	private boolean isMenuOpened=false;		//indica se il menu è aperto
	/**
	 * False after each initLista, so on a tablet the first bind of position 0 selects that row
	 * exactly once.
	 */
	private boolean rowSelectionInitialized;
	
	/**
	 * mode is overwritten by each PlayerAdapter constructor. indChecked is the radio-selected
	 * position, -1 for none, and each new adapter resets it. lastRowSelected is the tablet row
	 * shown in the pane, -1 for none. indTag is the tag index chosen in the tag dialog.
	 */
	private int mode, indChecked=-1, lastRowSelected=-1, indTag=0;
	/**
	 * True when no player is left to show; then only the empty layout is set, and the list, menu
	 * and mode buttons are never looked up.
	 */
	private boolean empty;
	/**
	 * Positions ticked in delete or email mode, created fresh each time one of these modes opens.
	 */
	private LinkedList<Integer> checkedBoxes;
	private ListView lista;
	/**
	 * Bottom bar for the delete or email action; it is shown by giving it a wrap-content height
	 * and hidden by a zero height.
	 */
	private RelativeLayout menu;
	
	/**
	 * The mode passed in the starting intent, kept for the whole life of the activity.
	 */
	private int modalità;
	
	//Elementi per tablet (vista dettagli giocatore)
	private ImageView iconaView;
	/**
	 * Header views of the tablet detail pane, rewritten on each row selection and by the name,
	 * icon, tag and chips dialogs.
	 */
	private TextView nomeView, chipsView;
	private Tag tag;
	/**
	 * Tag index to go back to when the tag dialog is cancelled.
	 */
	private int selTagPrec;
	private String nome;
	private Icona icona;
    /**
     * Three note editors, one per tab, and five profile editors that are filled only once the
     * profile tab's content has been created.
     */
    private EditText[] viewNote, viewProfilo;
    private View[] tabViews;
    /**
     * Note texts as last loaded or saved, compared with the editors to detect note edits.
     */
    private String[] oldNotes;
    /**
     * The player object from giocatori that the pane shows; saved edits are set on this same
     * object, so the array sees them at once.
     */
    private Giocatore currPlayer;
    private int chips;
    /**
     * Players edited in the pane, each added at most once by id, and written to the database in
     * onPause.
     */
    private LinkedList<Giocatore> giocatoriModificati;
    private DBManager dbManager;
    /**
     * Profile scores, each kept between -3 and 3 by the plus and minus buttons, and replaced by a
     * copy of the player's profile on each row selection.
     */
    private int[] profilo = new int[5];

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// The database is opened only for the read and closed again; the sorted order defines
		// every list position used later.
		dbManager=new DBManager(this);
        dbManager.open();
        giocatori=dbManager.getAllPlayers();
        sortPlayers();
        dbManager.close();
        
        // Drops players whose id matches a seated player: with A, B and C listed and B seated, the
        // list keeps A and C in sorted order.
        LinkedList<Giocatore> temp=new LinkedList<Giocatore>();
        
        //Fa in modo che l'utente possa assegnare solo giocatori non già assegnati ad un posto del tavolo
        boolean found=false;
        // Null seats are skipped, and when the table array itself is null no filtering happens at
        // all.
        Giocatore[] plTavolo=TableActivity.getPlayers();
        if (plTavolo!=null) {
            for (int i=0;i<giocatori.length;i++) {
                for (int j=0;j<plTavolo.length;j++) {
                    if (plTavolo[j]!=null) {
                        if (giocatori[i].getID()==plTavolo[j].getID()) {
                            found=true;
                            break;
                        }
                    }                    
                }
                if (!found) temp.add(giocatori[i]);
                else found=false;
            }
            giocatori=new Giocatore[temp.size()];
            temp.toArray(giocatori);
        }
        
		// Empty holds both for an array of length zero and for one whose entries are all null.
		empty=true;
		for (int i=0;i<giocatori.length && empty;i++) if (giocatori[i]!=null) empty=false;
		if (empty) {
            // Only the empty layout is set here, so the mode handlers are never bound and onPause
            // skips the tablet save.
            setContentView(R.layout.playerlist_empty);
            TextView tv=(TextView) findViewById(R.id.emptylist_body);
            tv.setText(Html.fromHtml(getResources().getString(R.string.emptylist_body)));
            getTabWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    return;
                    
                }
            });
		}
		else {
		    

            // With no extras, modalità keeps its default 0, which is NORMAL_MODE.
            Intent intent = getIntent();
            if (intent.getExtras()!=null) modalità = intent.getExtras().getInt("mode",
                    NORMAL_MODE);
        
		
    		// The selection layout adds done and cancel buttons that return the chosen player to
    		// the caller.
    		if (modalità==SELECT_PLAYER_MODE) {
    
    			setContentView(R.layout.playerlist_selection);
                
    			initBottoni();
    			
    		} else {
                setContentView(R.layout.playerlist);
    		}
    		
    		if (isTablet) {
    			
    			// Matches the three note tabs; the profile tab is added separately by
    			// setupProfileTab.
    			final int numTabs=3;
    			
    			giocatoriModificati=new LinkedList<Giocatore>();
    			
    			iconaView=(ImageView) findViewById(R.id.iconagiocatoreheader);
    			nomeView=(TextView) findViewById(R.id.nomegiocatoreheader);
    			chipsView=(TextView) findViewById(R.id.chipsheader);
    			
    			tabViews=new View[numTabs];
    			viewNote=new EditText[numTabs];
    			viewProfilo=new EditText[5];
    			
    			TabHost mTabHost = getTabHost();
    			
    			//Crea gli editable TextView delle tabs delle note
    			for (int i=0;i<numTabs;i++) {
    				// Each note editor is created in code rather than inflated, and is itself the
    				// content of its tab.
    				EditText et=new EditText(this);
    				et.setBackgroundResource(R.drawable.edittext_orange);
    				et.setGravity(Gravity.TOP);
    				et.setHint(R.string.hintnote);
    				et.setRawInputType(InputType.TYPE_CLASS_TEXT);
    				// The multi-line flag is ORed onto the text class set just before, because
    				// setRawInputType replaces the whole input type.
    				et.setRawInputType(et.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    				viewNote[i]=et;
    			}
    			
    			mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
    			
    			Resources res=getResources();
    			// Tab order fixes the note indexes: 0 general, 1 pre-flop and 2 post-flop, the
    			// same order the email body reads from getNote.
    			setupTab(res.getString(R.string.general), mTabHost, viewNote[0], 0);
    			setupTab(res.getString(R.string.preflop), mTabHost, viewNote[1], 1);
    			setupTab(res.getString(R.string.postflop),mTabHost, viewNote[2], 2);
    			setupProfileTab(mTabHost);
    			// The options and the list come after the header views and note editors exist,
    			// since the adapter's first getView can call selezionaRowLista, which fills them.
    			initBottoniOpzioni();
    			
    			//Crea e inizializza la lista
    			initLista();
    			
    			impostaTitolo();
    			
    		} else {
    		    getTabWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        
                    }
                });
    			
    			//Crea e inizializza la lista
	            initLista();
				impostaTitolo();
    		}
    		
    		// Each of these two buttons toggles its mode. Pressed while that mode is active, it
    		// runs the action on the ticked players. Otherwise pending tablet edits are saved, and
    		// attivaDeleteMode or attivaEmailMode either closes the other mode's open menu or
    		// rebuilds the list with checkboxes.
    		RelativeLayout emailBtn=(RelativeLayout)findViewById(R.id.emailbtn);
    		emailBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mode==EMAIL_MODE) emailGiocatoriSelezionati();
					else {
						if (isTablet) {
							aggiornaGiocatoreSelezionato();
						}
						attivaEmailMode();
					}					
				}
			});
    		
    		RelativeLayout deletebtn=(RelativeLayout)findViewById(R.id.deletebtn);
    		deletebtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mode==DELETE_MODE) eliminaGiocatoriSelezionati();
					else {
						if (isTablet) {
							aggiornaGiocatoreSelezionato();
						}
						attivaDeleteMode();
					}					
				}
			});
            
            // Looked up last; the handlers that use it run only after a click, so it is set by
            // then.
            menu=(RelativeLayout)findViewById(R.id.playerlist_menulayout);
		}
	}
	
	//Ordina alfabeticamente
	private void sortPlayers() {
	    // Compares names lowercased in the default locale; Arrays.sort on objects is stable, so
	    // names equal after lowercasing keep their database order.
	    Arrays.sort(giocatori, new Comparator<Giocatore>() {

            @Override
            public int compare(Giocatore first, Giocatore second) {
                String firstName=first.getNome().toLowerCase(Locale.getDefault());
                String secondName=second.getNome().toLowerCase(Locale.getDefault());
                return firstName.compareTo(secondName);
            }
            
        });
	}

	/**
	 * Used only in SELECT_PLAYER_MODE, where the layout has these two buttons.
	 */
	private void initBottoni() {
		Button done=(Button)findViewById(R.id.donebtn_playerlist);
		
		Button cancel=(Button)findViewById(R.id.cancelbtn_playerlist);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
            	finish();				
			}
		});
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// indChecked is set by the radio buttons in PlayerAdapter; with none chosen, a
				// toast is shown and the activity stays open.
				if (indChecked<0) {
					Toast toast = Toast.makeText(PlayerListActivity.this, R.string.noplayer, Toast.LENGTH_SHORT);
					toast.show();
				}
				else {
					Giocatore sel=giocatori[indChecked];
					// The chosen Giocatore is returned on the starting intent under the key
					// player.
					Intent intent=getIntent();
					intent.putExtra("player", sel);
		        	setResult(RESULT_OK, intent);
	            	finish();
				}
			}
		});
		
	}

	/**
	 * Takes the edited player back from PlayerActivity, stores it in the array slot it came from
	 * and restyles the row in place if that row is bound.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes change nothing.
        if (resultCode == RESULT_OK) {
        	if (requestCode==RICHIESTA_DATI_GIOCATORE) {
        		Giocatore giocatore=(Giocatore)data.getSerializableExtra("Giocatore");
        		// A list recreated meanwhile has reloaded its players and lost the index: found by id.
        		if (giocatoreSelezionato<0)
        			for (giocatoreSelezionato=giocatori.length-1;giocatoreSelezionato>0 && giocatori[giocatoreSelezionato].getID()!=giocatore.getID();giocatoreSelezionato--);
        		
        		//Sostituisci
        		Giocatore old=giocatori[giocatoreSelezionato];
        		giocatori[giocatoreSelezionato]=giocatore;        		
        		
        		//Aggiorna lista
        		PlayerAdapter adapter=(PlayerAdapter)lista.getAdapter();
        		View child=adapter.getRowViews()[giocatoreSelezionato];
        		// A row out of sight has no view: the adapter binds it from giocatori when shown.
        		if (child!=null) {
	        		TextView nome=(TextView)child.findViewById(R.id.nome_playerlist);
	        		nome.setText(giocatore.getNome());
	        		ImageView iconaView=(ImageView)child.findViewById(R.id.icona_playerlist);
		    		Icona icona=giocatore.getIcona();
		    		if (icona!=null) {    			
		    			int iconaRes=icona.getIcona();
		    			iconaView.setImageResource(iconaRes);
		    		}
		    		Tag tag=giocatore.getTag();
		    		// A tag other than the none tag colours the name; otherwise the no-tag colour
		    		// is used.
		    		if (!tag.equals(Tag.NESSUNA_TAG)) nome.setTextColor(tag.getColore());
		    		else nome.setTextColor(PlayerActivity.COLORE_NOTAG);
		    		// The notes icon is changed only when having notes flips, judged against the
		    		// player being replaced.
		    		if (giocatore.hasNotes()) {
		    		    if (!old.hasNotes()) {
		    		        ImageView iconanote=(ImageView)child.findViewById(R.id.iconanote_lista);
		    		        iconanote.setImageResource(R.drawable.note_presenti);
		    		    }
	    		    
		    		}
		    		else {
		    		    if (old.hasNotes()) {
		    		        ImageView iconanote=(ImageView)child.findViewById(R.id.iconanote_lista);
		    		        iconanote.setImageResource(0);
		    		    }
	    		    
		    		}
        		}
        		
        		// The toast names the saved player, built from the returned name and the
        		// data_saved string.
        		String text=giocatore.getNome()+" "+getResources().getString(R.string.data_saved);
        		Toast toast=Toast.makeText(PlayerListActivity.this, text, Toast.LENGTH_SHORT);
        		toast.show();
        	}
        	
        } 
    }
	
	
/**
 * Acts as a toggle: with a menu already open it only closes it. Otherwise, if there are players,
 * it rebuilds the list with checkboxes, hides the selection buttons and shows the bottom bar as a
 * remove action.
 */
private void attivaDeleteMode() {
		if (isMenuOpened) rimuoviMenu();
		else if (!empty) {
    		checkedBoxes=new LinkedList<Integer>();

    		if (modalità==SELECT_PLAYER_MODE) {
    		    LinearLayout bottoni=(LinearLayout)findViewById(R.id.playerlist_layoutbottoni);
    		    bottoni.setVisibility(LinearLayout.INVISIBLE);
    		}

    		// Constructing the adapter sets mode to DELETE_MODE and resets indChecked, which
    		// getView reads for every row.
    		PlayerAdapter adapter=new PlayerAdapter(DELETE_MODE, this,R.layout.playerlistcheckable_item, R.id.nome_playerlist, giocatori);			
    		ListView lv=(ListView)findViewById(R.id.lista_players);
    		lv.setAdapter(adapter);
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			isMenuOpened=true;
			
			menu.setVisibility(View.VISIBLE);
            // A wrap-content height makes the bar visible; rimuoviMenu sets it back to zero.
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            menu.setLayoutParams(lp);
            TextView text=(TextView) menu.findViewById(R.id.menu_text);
            text.setText(R.string.remove);
            Drawable img=getResources().getDrawable(R.drawable.ic_menu_delete);
            // setCompoundDrawables uses the bounds as given, so they are set first, as a square
            // taken from the intrinsic height.
            int dim = img.getIntrinsicHeight();
            img.setBounds(0,0,dim,dim);
            text.setCompoundDrawables(img, null, null, null);
            menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					eliminaGiocatoriSelezionati();
				}
			});
		}
	}
    
    /**
     * The same toggle as attivaDeleteMode, with the bar offering to email the ticked players.
     */
    private void attivaEmailMode() {
        if (isMenuOpened) rimuoviMenu();
        else if (!empty) {
            checkedBoxes=new LinkedList<Integer>();

            if (modalità==SELECT_PLAYER_MODE) {
                LinearLayout bottoni=(LinearLayout)findViewById(R.id.playerlist_layoutbottoni);
                bottoni.setVisibility(LinearLayout.INVISIBLE);
            }
            
            // Constructing the adapter sets mode to EMAIL_MODE, which switches rows to the
            // checkable layout.
            PlayerAdapter adapter=new PlayerAdapter(EMAIL_MODE, this,R.layout.playerlistcheckable_item, R.id.nome_playerlist, giocatori);            
            ListView lv=(ListView)findViewById(R.id.lista_players);
            lv.setAdapter(adapter);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            
            isMenuOpened=true;
            
            menu.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            menu.setLayoutParams(lp);
            TextView text=(TextView) menu.findViewById(R.id.menu_text);
            text.setText(R.string.send_email);
            Drawable img=getResources().getDrawable(R.drawable.email);
            int dim = img.getIntrinsicHeight();
            img.setBounds(0,0,dim,dim);
            text.setCompoundDrawables(img, null, null, null);
            menu.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    emailGiocatoriSelezionati();
                }
            });
        }
    }
    
    /**
     * With nothing ticked the mode just closes. Otherwise one plain-text block per ticked player
     * is built and handed to a chooser.
     */
    private void emailGiocatoriSelezionati() {
        if (checkedBoxes.size()==0) {
            Toast toast=Toast.makeText(this, R.string.noplayer, Toast.LENGTH_SHORT);
            toast.show();
            rimuoviMenu();
        } else {
            String body="";
            // checkedBoxes holds positions in giocatori in the order they were ticked, so the
            // email follows that order rather than the list's.
            for (Integer i : checkedBoxes) {
                Giocatore g=giocatori[i];
                body+="Name: "+g.getNome()+"\n";
                body+="Last table: "+g.getUltimoTavolo()+"\n";
                // The style line is left out for the first default icon and the tag line for the
                // none tag; each note type appears only when it is not empty.
                if (!g.getIcona().equals(Icona.ICONE_DEFAULT[0])) body+="Style: "+g.getIcona().getTesto()+"\n";
                if (!g.getTag().equals(Tag.NESSUNA_TAG)) body+="Tag: "+g.getTag().getNome()+"\n";
                body+="\n\n";
                String[] note=g.getNote();
                if (!note[0].equals("")) body+="General: "+note[0]+"\n\n";
                if (!note[1].equals("")) body+="Pre-flop: "+note[1]+"\n\n";
                if (!note[2].equals("")) body+="Post-flop: "+note[2]+"\n\n";
                body+="-------------------------------------------\n\n";
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type lets the chooser offer email apps, with a fixed subject and
            // the body built above.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_SUBJECT, "Poker Notes Live");
            i.putExtra(Intent.EXTRA_TEXT, body);
            try {
                startActivity(Intent.createChooser(i, "Send mail..."));
                
            } catch (ActivityNotFoundException ex) {
                // With no app able to handle the intent, only a toast is shown.
                Toast.makeText(PlayerListActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
            // The menu closes whether or not an app was found.
            rimuoviMenu();
        }
        
        
    }

	/**
	 * Splits giocatori into kept and ticked players, keeping their order, then asks for
	 * confirmation; only Yes touches the database and the array.
	 */
	private void eliminaGiocatoriSelezionati() {
		LinkedList<Giocatore> temp=new LinkedList<Giocatore>();
		final LinkedList<Giocatore> toBeDel=new LinkedList<Giocatore>();
		for (int i=0;i<giocatori.length;i++) {
			if (!checkedBoxes.contains(Integer.valueOf(i))) temp.add(giocatori[i]);
			else toBeDel.add(giocatori[i]);					
		}
		if (toBeDel.size()!=0) {
			final LinkedList<Giocatore> temp2=temp;
			new AlertDialog.Builder(this)
			.setTitle(R.string.delete_list_title)
			.setMessage(R.string.delete_list_confirm)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each ticked player is deleted by id, then the array is replaced by the kept
					// players, so rimuoviMenu rebuilds the list without them.
					dbManager.open();
					for (Giocatore g : toBeDel) {
						dbManager.deletePlayer(g.getID());
					}
					dbManager.close();
					giocatori=temp2.toArray(new Giocatore[temp2.size()]);
					
					rimuoviMenu();
					impostaTitolo();
					
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				// No leaves the data as it was and only closes the menu.
				public void onClick(DialogInterface dialog, int which) {
					rimuoviMenu();
				};
			}).show();
			impostaTitolo();
		} else {
			// Nothing was ticked, so the user is told and the mode closes.
			Toast toast=Toast.makeText(this, R.string.noplayer, Toast.LENGTH_SHORT);
			toast.show();
			rimuoviMenu();
		}
	}

	/**
	 * Reverses the delete or email setup: it shows the selection buttons again, collapses the bar
	 * to zero height and rebuilds the normal list from giocatori, which also clears the radio
	 * choice.
	 */
	private void rimuoviMenu() {
		if (modalità==SELECT_PLAYER_MODE){
			LinearLayout bottoni=(LinearLayout)findViewById(R.id.playerlist_layoutbottoni);
			bottoni.setVisibility(LinearLayout.VISIBLE);
		}
		menu.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        menu.setLayoutParams(lp);		
		
		isMenuOpened=false;
		initLista();
	}
	
    /**
     * On tablets, pane edits are flushed into currPlayer, and every queued player still in
     * giocatori is written to the database; a player deleted meanwhile fails the id check and is
     * skipped.
     */
    @Override
	protected void onPause() {
	    if (isTablet) {
    	    // An empty list never created the pane or giocatoriModificati, so there is nothing to
    	    // save.
    	    if (empty) {
    	        super.onPause();
    	        return;
    	    }
    	    
    	    aggiornaGiocatoreSelezionato();

    	    DBManager db=new DBManager(this);
    	    db.open();
    	    for (Giocatore g: giocatoriModificati) {
    	        for (Giocatore temp : giocatori){
    	            if (g.getID()==temp.getID()) {
    	                db.updatePlayer(g);
    	                break;
    	            }
    	        }

    	    }
    
    	    db.close();
	    }
		super.onPause();
	}

    /**
     * Builds a normal-mode adapter over giocatori, with the radio row layout in SELECT_PLAYER_MODE
     * and the plain layout otherwise, and binds the tap action.
     */
    private void initLista() {
    	// Reset so that on a tablet the new adapter's first bind of position 0 selects that row
    	// again.
    	rowSelectionInitialized=false;
    	lista=(ListView)findViewById(R.id.lista_players);
    	PlayerAdapter adapter;
    	if (modalità==SELECT_PLAYER_MODE) {
    		adapter=new PlayerAdapter(NORMAL_MODE, this,R.layout.playerlistradio_item, R.id.nome_playerlist, giocatori);
    	} else {
    		adapter=new PlayerAdapter(NORMAL_MODE, this,R.layout.playerlist_item, R.id.nome_playerlist, giocatori);
    		lista.setChoiceMode(ListView.CHOICE_MODE_NONE);
    	}    	
    	lista.setClickable(true);
    	lista.setAdapter(adapter);
    	lista.setItemsCanFocus(false);
    	
		if (!isTablet) {
			// Phone: the tapped player goes to PlayerActivity, and its position is kept so
			// onActivityResult can put the edited player back.
			lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									
				public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
					Intent intent=new Intent(PlayerListActivity.this, PlayerActivity.class);
					intent.putExtra("Giocatore", giocatori[position]);
					giocatoreSelezionato=position;
					startActivityForResult(intent, RICHIESTA_DATI_GIOCATORE);
				}
			});
		} else {
			// Tablet: tapping the row already shown does nothing, so its pending edits are not
			// reloaded over.
			lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View item,int position, long id) {
					if (lastRowSelected!=position) selezionaRowLista(item, position);
				}
			});
		}
		
	}

	/**
	 * Shows the title with the count in brackets, so twelve players gives the playerlist string
	 * followed by (12).
	 */
	private void impostaTitolo() {
		TextView tv=(TextView)findViewById(R.id.lista_titolo);
		String text=getResources().getString(R.string.playerlist)+" ("+giocatori.length+")";
		tv.setText(text);
	}
	
	/**
	 * The content factory always returns the prebuilt EditText, so a note's text lives in
	 * viewNote[pos] whichever tab is showing.
	 */
	private void setupTab(final String tag, TabHost mTabHost, final EditText content, final int pos) {
		View tabview = createTabView(mTabHost.getContext(), tag, pos);
        TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
            .setContent(new TabContentFactory() {
                public View createTabContent(String tag) {return content;}
            });
        mTabHost.addTab(setContent);
    }
	
	/**
	 * Keeps each indicator in tabViews so that selezionaRowLista can set or clear its notes icon.
	 */
	private View createTabView(final Context context, final String text, int pos) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        tv.setTextColor(PlayerActivity.COLORE_TABTEXT);
        tabViews[pos]=view;
        return view;
    }
	
	/**
	 * The profile content is inflated only when the TabHost first asks for it; only then are
	 * viewProfilo filled and its buttons bound.
	 */
	private void setupProfileTab(TabHost mTabHost) {
	    final String tag=getResources().getString(R.string.profile);
        View tabView = LayoutInflater.from(this).inflate(R.layout.tab_bg, null);
        TextView tv = (TextView) tabView.findViewById(R.id.tabsText);
        tv.setText(tag);
        tv.setTextColor(PlayerActivity.COLORE_TABTEXT);

        TabSpec setContent=mTabHost.newTabSpec(tag).setIndicator(tabView).setContent(new TabContentFactory() {

            @Override
            public View createTabContent(String tag) {
                View content=getLayoutInflater().inflate(R.layout.player_profile, null);
                initEditTextsProfilo(content);
                initBottoniProfilo(content);
                return content;
            }           
        });

        mTabHost.addTab(setContent);        
    }

    /**
     * Index order matches profilo and the button pairs bound in initBottoniProfilo.
     */
    private void initEditTextsProfilo(View parent) {
	    viewProfilo[0]=(EditText)parent.findViewById(R.id.skills_edit);
	    viewProfilo[1]=(EditText)parent.findViewById(R.id.hands_edit);
	    viewProfilo[2]=(EditText)parent.findViewById(R.id.preaggr_edit);
	    viewProfilo[3]=(EditText)parent.findViewById(R.id.postaggr_edit);
	    viewProfilo[4]=(EditText)parent.findViewById(R.id.showdowns_edit);
        initValoriProfilo();
	}

    /**
     * Shows each score with a plus sign for positives, so 2 becomes +2 while 0 and -1 stay as they
     * are; it does nothing until the profile tab's content exists.
     */
    private void initValoriProfilo() {
		if (viewProfilo!=null && viewProfilo[0]!=null) {
	        for (int i=0;i<profilo.length;i++) {
	            int val=profilo[i];
	            if (val>0) viewProfilo[i].setText("+"+val);
	            else viewProfilo[i].setText(String.valueOf(val));
	        }
	        
		}
    }

    /**
     * Each of the five scores gets a minus and a plus button, bound to the same index as its
     * EditText.
     */
    private void initBottoniProfilo(View parent) {
		addListenerToProfileBtn(parent.findViewById(R.id.skills_minus_btn), 0, false);
		addListenerToProfileBtn(parent.findViewById(R.id.skills_plus_btn), 0, true);
		addListenerToProfileBtn(parent.findViewById(R.id.hands_minus_btn), 1, false);
		addListenerToProfileBtn(parent.findViewById(R.id.hands_plus_btn), 1, true);
		addListenerToProfileBtn(parent.findViewById(R.id.preaggr_minus_btn), 2, false);
		addListenerToProfileBtn(parent.findViewById(R.id.preaggr_plus_btn), 2, true);
		addListenerToProfileBtn(parent.findViewById(R.id.postaggr_minus_btn), 3, false);
		addListenerToProfileBtn(parent.findViewById(R.id.postaggr_plus_btn), 3, true);
		addListenerToProfileBtn(parent.findViewById(R.id.showdowns_minus_btn), 4, false);
		addListenerToProfileBtn(parent.findViewById(R.id.showdowns_plus_btn), 4, true);

    }

    /**
     * Plus stops at 3 and minus at -3: from 3 a plus click leaves the score and text unchanged,
     * and from -1 it gives 0, shown as 0. Only profilo changes, and aggiornaGiocatoreSelezionato
     * saves it later.
     */
    private void addListenerToProfileBtn(View btn, final int ind, boolean isPlus) {
	    if (isPlus) btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (profilo[ind]!=3) {
					int val=++profilo[ind];
		            if (val>0) viewProfilo[ind].setText("+"+val);
		            else viewProfilo[ind].setText(String.valueOf(val));

				}				
			}
			
		});
	    else btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (profilo[ind]!=-3) {
					int val=--profilo[ind];
		            if (val>0) viewProfilo[ind].setText("+"+val);
		            else viewProfilo[ind].setText(String.valueOf(val));
				}				
			}
			
		});
		
	}

    /**
     * Tablet only: the header options button opens a QuickAction popup whose four items each open
     * a dialog editing one working field, and the done button saves the pane.
     */
    private void initBottoniOpzioni() {
		Resources res=getResources();
    	ActionItem nameItem 	= new ActionItem(ID_NOME, res.getString(R.string.namedialogtitle), getResources().getDrawable(R.drawable.edit_player));
    	ActionItem iconItem 	= new ActionItem(ID_ICON, res.getString(R.string.icondialogtitle), getResources().getDrawable(R.drawable.smile));
    	ActionItem tagItem 		= new ActionItem(ID_TAG, res.getString(R.string.tagdialogtitle), getResources().getDrawable(R.drawable.tag_player));
    	ActionItem chipsItem 	= new ActionItem(ID_CHIPS, res.getString(R.string.chipstitle), getResources().getDrawable(R.drawable.chips));
    	
    	//Crea popup
    	final QuickAction mQuickAction = new QuickAction(this);
    	mQuickAction.addActionItem(nameItem);
        mQuickAction.addActionItem(iconItem);
        mQuickAction.addActionItem(tagItem);
        mQuickAction.addActionItem(chipsItem);

        //Gestisci click sui bottoni del popup
        mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				// Each action id opens its managed dialog; an unknown id does nothing.
				switch (actionId) {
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
    	
    	//Inizializzazione del bottone di popup
    	Button popupBtn=(Button)findViewById(R.id.opzioniheader);
		popupBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mQuickAction.show(v);
			}
		});		
		
		//Inizializzazione bottone Fine
		LinearLayout savebtn=(LinearLayout) findViewById(R.id.donebtn);
		savebtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens until a row has been shown. The toast appears even when nothing
				// changed, and the database write waits for onPause.
				if (lastRowSelected>=0) {
					String text=currPlayer.getNome()+" "+getResources().getString(R.string.data_saved);
            		Toast toast=Toast.makeText(PlayerListActivity.this, text, Toast.LENGTH_SHORT);
            		toast.show();
					aggiornaGiocatoreSelezionato();
				}
			}
		});
	}
    
    /*****	INIZIO GESTIONE LAYOUT CON TABLET	*****/
   /**
    * Evidenzia la riga selezionata e mostra i dati del giocatore nella vista dettagli
    */
    private void selezionaRowLista(View row, int position) {
    	
    	// The previous row's edits are saved first, because the working fields below are about to
    	// be overwritten.
    	aggiornaGiocatoreSelezionato();
    	
    	//Evidenzia la riga
		row.setBackgroundColor(COLOR_SELECTED);
    	
		//Salva dati del giocatore selezionato
		currPlayer=giocatori[position];	
    	icona=currPlayer.getIcona();
    	iconaView.setImageResource(icona.getIcona());
    	nome=currPlayer.getNome();
    	nomeView.setText(nome);
    	// A fresh array copied from the player, so profile clicks do not touch currPlayer until
    	// the changes are saved.
    	profilo=new int[5];
    	System.arraycopy(currPlayer.getProfilo(), 0, profilo, 0, profilo.length);
    	chips=currPlayer.getChips();
    	// Zero chips shows a no-stack message in its own colour instead of the number 0.
    	if (chips==0) {
	    	chipsView.setTextColor(PlayerActivity.COLORE_NOCHIPS);
	    	chipsView.setText(getResources().getString(R.string.nochipstack));    		
    	} else {
	    	String chipsstr=formatter.format(chips);
	    	chipsView.setText(chipsstr);
	    	chipsView.setTextColor(Color.BLACK);  		
    	}
		tag=currPlayer.getTag();
		// The tag dialog starts from this row's tag, matched by colour.
		Tag[] tags=Tag.getTags(this);
		for (indTag=tags.length-1;indTag>0 && tags[indTag].getColore()!=tag.getColore();indTag--);
		// Kept so that a cancelled tag dialog restores this index; when no colour matches, the
		// scan above stops at index 0.
		selTagPrec=indTag;
		if (!tag.equals(Tag.NESSUNA_TAG)) nomeView.setTextColor(tag.getColore());
		else nomeView.setTextColor(PlayerActivity.COLORE_NOTAG);
		String note[]=currPlayer.getNote();
		// A snapshot of the loaded notes, used to tell later edits apart from the loaded text.
		oldNotes=new String[3];
		for (int i=0;i<3;i++) {
			String tempNote=note[i];
			viewNote[i].setText(tempNote);
			oldNotes[i]=new String(tempNote);
			// Each tab's indicator shows the notes icon only when that note type has text.
			if (tempNote.equals("")) ((ImageView) tabViews[i].findViewById(R.id.iconanote_tab)).setImageResource(0);
			else ((ImageView) tabViews[i].findViewById(R.id.iconanote_tab)).setImageResource(R.drawable.note_presenti);
		}
		
		// Updates the profile editors only if that tab has already been created.
		initValoriProfilo();
		
    	// Unhighlights the previous row if its view is still bound; otherwise getView resets the
    	// colour when that position is bound again.
    	if (lastRowSelected>=0 && lista.getChildCount()!=0) {
    		//Rimuovi evidenziazione per la riga selezionata precedentemente
    		PlayerAdapter adapter=(PlayerAdapter)lista.getAdapter();
    		View view=adapter.getRowViews()[lastRowSelected];
    		if (view!=null) view.setBackgroundColor(COLOR_NORMAL);
    	}
    	
		lastRowSelected=position;    	
	}
	
	/**
	 * Copies each working field that differs from currPlayer into it, queues the player once in
	 * giocatoriModificati and restyles its row if bound. It does nothing before a row is selected.
	 */
	private void aggiornaGiocatoreSelezionato() {
		if (lastRowSelected>=0) {
			boolean mod=false;
			// The notes are read straight from the editors, since typing changes no other field.
			String[] note={viewNote[0].getText().toString(),
							viewNote[1].getText().toString(),
							viewNote[2].getText().toString()};
			
			//Imposta nome
    		if (!currPlayer.getNome().equals(nome)) {
    			currPlayer.setNome(nome);
    			mod=true;
    		}
			//Imposta chips
    		if (currPlayer.getChips()!=chips) {
    			currPlayer.setChips(chips);
    			mod=true;
    		}
    		
			//Imposta icona
    		if (!currPlayer.getIcona().equals(icona)) {
    			currPlayer.setIcona(icona);
    			mod=true;
    		}
			
			//Imposta tag
    		if (!currPlayer.getTag().equals(tag)) {
    			currPlayer.setTag(tag);
    			mod=true;
    		}
    		
			//Imposta note
    		if (!note[0].equals(oldNotes[0]) || !note[1].equals(oldNotes[1]) || !note[2].equals(oldNotes[2])) {
    			currPlayer.setNote(note);
    			mod=true;
    		}

			//Imposta profilo
			int[] oldProfilo=currPlayer.getProfilo();
			for (int i=0;i<5;i++) {
				if (profilo[i]!=oldProfilo[i]) {
					mod=true;
					currPlayer.setProfilo(profilo);
					break;
				}
			}
			
            if (mod) {
            	//Salva giocatore aggiornato
            	boolean found=false;
            	// Queued by id, so repeated saves of the same player add it only once.
            	for (Giocatore g : giocatoriModificati) {
            		if (g.getID()==currPlayer.getID()) {
            			found=true;
            			break;
            		}
            	}
            	if (!found) giocatoriModificati.add(currPlayer);
            	
            	//Aggiorna riga
    			PlayerAdapter adapter=(PlayerAdapter)lista.getAdapter();
    			View row=adapter.getRowViews()[lastRowSelected];
    			if (row==null) {
    				// Out of sight: the adapter binds the row from currPlayer when it shows again.
    				oldNotes=note;
    				return;
    			}
    			TextView nomeTv=(TextView)row.findViewById(R.id.nome_playerlist);
    			nomeTv.setText(nome);
    			ImageView iconaView=(ImageView)row.findViewById(R.id.icona_playerlist);
    			// The row's icon and name colour follow the working icon and tag, as in getView.
    			if (icona!=null) iconaView.setImageResource(icona.getIcona());
    			if (!tag.equals(Tag.NESSUNA_TAG)) nomeTv.setTextColor(tag.getColore());
    			else nomeTv.setTextColor(PlayerActivity.COLORE_NOTAG);

    			boolean oldHasNotes;
                // Whether the row showed notes is judged from the previous snapshot, so the icon
                // is changed only when that flips.
                if (oldNotes[0].equals("") && oldNotes[1].equals("") && oldNotes[2].equals("")) oldHasNotes=false;
                else oldHasNotes=true;
                // The notes kept are the new snapshot, so a later revert is seen as an edit too.
                oldNotes=note;
                if (note[0].equals("") && note[1].equals("") && note[2].equals("")) {
                    if (oldHasNotes) {
                        ImageView iconanote=(ImageView)row.findViewById(R.id.iconanote_lista);
                        iconanote.setImageResource(0);
                    }
                    return;
                }
                else if (!oldHasNotes) {
                    ImageView iconanote=(ImageView)row.findViewById(R.id.iconanote_lista);
                    iconanote.setImageResource(R.drawable.note_presenti);
                }
            }
		}   	
	}
	/*****	FINE GESTIONE LAYOUT CON TABLET	*****/
	
	
	/*****	INIZIO GESTIONE <ADAPTER>	*****/
	private class PlayerAdapter extends ArrayAdapter<Giocatore> {
        /**
         * The same array given to the superclass, indexed by list position.
         */
        private Giocatore[] data;
        private RadioButton radioChecked=null;
        /**
         * One slot per position, holding the view last bound to it, or null once that view has
         * been recycled to another position.
         */
        private View[] rowView;
        
        /**
         * Building an adapter also switches the activity's mode and clears the radio choice, so
         * every list rebuild sets the mode and forgets indChecked.
         */
        public PlayerAdapter(int mod, Context context, int resource,
                int textViewResourceId, Giocatore[] data) {
            super(context, resource, textViewResourceId, data);
            this.data=data;
            mode=mod;
            rowView=new View[data.length];
            indChecked=-1;
            radioChecked=null;
        }
        
        /**
         * Returns the live array; callers index it by position and must expect null.
         */
        public View[] getRowViews() {
        	return rowView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Giocatore player = data[position];
            PlayerHolder holder;
            
            // A new row view picks its layout from mode, then modalità; the holder keeps its child
            // views so a recycled row skips findViewById.
            if (convertView==null) {
            	holder=new PlayerHolder();
            	
            	//Setta il layout della riga
				if (mode==DELETE_MODE || mode==EMAIL_MODE) { 
	                convertView=getLayoutInflater().inflate(R.layout.playerlistcheckable_item, null);
					holder.box=((CheckableRelativeLayout)convertView).getCheckBox();
				}
	            else if (modalità==SELECT_PLAYER_MODE){
	            	convertView=getLayoutInflater().inflate(R.layout.playerlistradio_item, null);
	            	holder.radio=(RadioButton)convertView.findViewById(R.id.radiobtn_playerlist);
	            } else convertView=getLayoutInflater().inflate(R.layout.playerlist_item, null);
	            
                //Recupera e salva i riferimenti agli elementi della riga
                holder.nome=(TextView) convertView.findViewById(R.id.nome_playerlist);
                holder.tavolo=(TextView) convertView.findViewById(R.id.tavolo_playerlist);
                holder.icona=(ImageView) convertView.findViewById(R.id.icona_playerlist);
                holder.iconaNote=(ImageView) convertView.findViewById(R.id.iconanote_lista);
                holder.pictureView=(CircleImageView)convertView.findViewById(R.id.player_image);
                // One density-independent pixel rounded to whole pixels: at density 1.5, 1.5 + 0.5
                // gives 2.
                holder.pictureView.setBorderWidth((int) ((1*Utili.density())+0.5f));
                holder.pictureView.setBorderColor(ContextCompat.getColor(PlayerListActivity.this, R.color.playerPhotoBorder));
                convertView.setTag(holder);
            } else {
            	holder=(PlayerHolder)convertView.getTag();
            }
            
			// In checkbox modes both the row and its checkbox toggle the same position in
			// checkedBoxes. The drawable is reset from checkedBoxes on every bind, so a recycled
			// row never shows another position's tick.
			if (mode==DELETE_MODE || mode==EMAIL_MODE) {
				//Setta il layout della riga
                final CheckableRelativeLayout layout=(CheckableRelativeLayout)convertView;
				layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox box=layout.getCheckBox();
						if (checkedBoxes.contains(position)) {
							layout.setChecked(false);
							// Removes by value: LinkedList.remove(int) would remove by index, so
							// the position must be boxed with Integer.valueOf, as in the checkbox's
							// listener below.
							checkedBoxes.remove(Integer.valueOf(position));
							box.setButtonDrawable(R.drawable.checkbox);
						} else {
							layout.setChecked(true);
							checkedBoxes.add(Integer.valueOf(position));
							box.setButtonDrawable(R.drawable.checkbox_checked);
						}						
					}
				});
				
				holder.box.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (checkedBoxes.contains(position)) {
							layout.setChecked(false);
							checkedBoxes.remove(Integer.valueOf(position));
							((CheckBox)v).setButtonDrawable(R.drawable.checkbox);
						} else {
							layout.setChecked(true);
							checkedBoxes.add(Integer.valueOf(position));
							((CheckBox)v).setButtonDrawable(R.drawable.checkbox_checked);
						}					
					}
				});
				
				if (checkedBoxes.contains(position)) holder.box.setButtonDrawable(R.drawable.checkbox_checked);
				else holder.box.setButtonDrawable(R.drawable.checkbox);				
			}
			else if (modalità==SELECT_PLAYER_MODE){
				// The radio buttons act as one group by hand: checking one unchecks the previously
				// checked button and records its position in indChecked.
				holder.radio.setOnClickListener(new View.OnClickListener() {         
					@Override
					public void onClick(View v) {
				    	if (position!=indChecked && radioChecked!=null) radioChecked.setChecked(false);
				    	indChecked=position;
				    	radioChecked=(RadioButton)v;
					}
				});
				// On bind, only the row at indChecked stays checked, and the bound button becomes
				// radioChecked when one was already set.
				if (indChecked!=position) holder.radio.setChecked(false);
				else {
					holder.radio.setChecked(true);
					if (radioChecked!=null && holder.radio!=radioChecked) radioChecked=holder.radio;
				}
			}
			
			// Phones use the selector background; tablets colour rows by hand so the pane's row
			// keeps its highlight.
			if (isTablet) {
				if (rowSelectionInitialized) {
					if (lastRowSelected==position) {
						if (mode==DELETE_MODE || mode==EMAIL_MODE) convertView.setBackgroundColor(COLOR_NORMAL);
						else convertView.setBackgroundColor(COLOR_SELECTED);
					}
					// A recycled row may carry the highlight of the selected one.
					else convertView.setBackgroundColor(COLOR_NORMAL);
				}
				else {	//in teoria la prima volta lastRowSelected=-1
					// After a rebuild in a checkbox mode, the pane is cleared once and no row
					// counts as selected.
					if (mode==DELETE_MODE || mode==EMAIL_MODE) {
						if (lastRowSelected!=-1) {
							lastRowSelected=-1;
							nomeView.setText("");
							chipsView.setText("");
							iconaView.setImageResource(0);
							for (int i=0;i<3;i++) {
								viewNote[i].setText("");
								((ImageView) tabViews[i].findViewById(R.id.iconanote_tab)).setImageResource(0);
							}
						}
					} else if (position==0 && !rowSelectionInitialized) {  //seleziona i valori della prima riga
							// Only the first bind of position 0 after initLista selects it;
							// selezionaRowLista then highlights this row and fills the pane.
							rowSelectionInitialized=true;
							selezionaRowLista(convertView, 0);
					}
				}
			} else convertView.setBackgroundResource(R.drawable.listitem_background_selector);

            //Setta il testo delle TextViews con i valori corretti
            holder.nome.setText(player.getNome());
            Tag tag=player.getTag();
            // A player with the none tag gets the no-tag colour; otherwise the name takes the
            // tag's colour.
            if (tag.equals(Tag.NESSUNA_TAG)) holder.nome.setTextColor(PlayerActivity.COLORE_NOTAG);
            else holder.nome.setTextColor(player.getTag().getColore());
            String ultimoTav = player.getUltimoTavolo();
            // A null or empty last table shows a single space.
            if (ultimoTav!=null && !ultimoTav.equals("")) holder.tavolo.setText(ultimoTav);
            else holder.tavolo.setText(" ");
            int icona=player.getIcona().getIcona();
            holder.icona.setImageResource(icona);       //istruzione eseguita a ogni refresh della lista 
            if (player.hasNotes()) holder.iconaNote.setImageResource(R.drawable.note_presenti);
            else holder.iconaNote.setImageResource(0);
            
            // A null or missing picture file shows the no_pic drawable; otherwise Picasso loads
            // the file into the circle view without a fade.
            File pictureFile = player.getPictureFile();
            if (pictureFile == null || !pictureFile.exists()) holder.pictureView.setImageResource(R.drawable.no_pic);
            else Picasso.with(PlayerListActivity.this).load(pictureFile).noFade().into(holder.pictureView);
            
			// Keeps the view most recently bound to each position, so rows can be restyled in
			// place without refreshing the whole list. A recycled view leaves its old position.
			for (int i=0;i<rowView.length;i++) if (rowView[i]==convertView) rowView[i]=null;
			rowView[position]=convertView;
			
			return convertView;
        }
    }
	
	/**
	 * Child views of one row, stored as the row's tag; radio is set only for radio rows and box
	 * only for checkbox rows.
	 */
	private static class PlayerHolder {
		public TextView nome;
		public TextView tavolo;
		public ImageView icona;
		public ImageView iconaNote;
		public RadioButton radio;
		private CircleImageView pictureView;
		private CheckBox box;
	}	
	/*****	FINE GESTIONE <ADAPTER>	*****/	
	
	/*****	INIZIO GESTIONE DIALOGS	*****/
	  /**    
	 * Crea i dialogs necessari all'Activity
	 * @param id tipo di dialog da creare
	 */   
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are managed by the activity: each id is built here once and reused on later
		// showDialog calls, so values read while building are those of the first show.
		Dialog dialog=null;		
		switch (id) {
			case ICON_DIALOG:
				dialog=creaIconDialog(); 
				break;
			case TAG_DIALOG:
				dialog=creaTagDialog();
				break;
			case NAME_DIALOG:
				dialog=creaNameDialog();
				break;
			case NOMETAG_DIALOG:
				dialog=creaNomeTagDialog();
				break;
			case CHIPS_DIALOG:
				dialog=creaChipsDialog();
				break;
			case ERROR_NUMBER_DIALOG:
				dialog=creaErrorDialogNumber();
				break;
		}
		return dialog;
	}
	
	/**
	 * Runs before each showing. For the tag dialog it sets a new TagAdapter, which picks up a
	 * renamed tag, and checks indTag; with indTag at 0 it only disables the Edit button.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		switch (id) {
	    	case TAG_DIALOG : 
	    		AlertDialog alert=(AlertDialog) dialog;
	            if (indTag>0) {
	                final Tag[] options=Tag.getTags(this);
	                TagAdapter adapter=new TagAdapter(this, R.layout.rigalistatag, R.id.nometag, options);
	                ListView lv=alert.getListView();
	                lv.setAdapter(adapter);
	                lv.setItemChecked(indTag, true);
	            } else {
	                // With index 0 chosen, Edit stays off, so the tag at index 0 cannot be renamed
	                // from here.
	                alert.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
	            }
	    		break;
	    	default : 
	    		super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Closing it reopens the chips dialog so the amount can be entered again.
	 */
	private Dialog creaErrorDialogNumber() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Invalid number");
        // The upper bound is Integer.MAX_VALUE, the largest value parseInt accepts.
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

    /**
     * DigitsKeyListener.getInstance allows only digits, with no sign and no decimal point.
     */
    private Dialog creaChipsDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.chipstitle);        
        final EditText v=new EditText(this);
        v.setSingleLine();
        v.setText("");
        v.setKeyListener(DigitsKeyListener.getInstance());
        builder.setView(v);
        builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {			
			@Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String testo=v.getText().toString();
                    // An empty entry leaves chips unchanged. An entry of 1500 is stored and shown
                    // as 1.500, while a value beyond int range makes parseInt throw and shows the
                    // error dialog.
                    if (testo!=null && !testo.equals("")) {
                        chips=Integer.parseInt(testo);
                        String chipsstr=formatter.format(chips);
                        chipsView.setText(chipsstr);
                        chipsView.setTextColor(Color.BLACK);
                        if (chips<0) throw new NumberFormatException();
                    }
                } catch (NumberFormatException exception) {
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
	 * Renames the tag at indTag both in Tag's list and in the database, then reopens the tag
	 * dialog; cancel reopens it too, while an empty name changes nothing and leaves it closed.
	 */
	private Dialog creaNomeTagDialog() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Edit tag name");        
        final EditText v=new EditText(this);				
        builder.setView(v);
        v.setSingleLine();
        builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {			
			@Override
            public void onClick(DialogInterface dialog, int which) {
                String testo=v.getText().toString();
                if (testo!=null && !testo.equals("")) {
                    Tag.changeName(indTag, testo);
                    dbManager.open();
                    dbManager.updateTagName(Tag.getTags(PlayerListActivity.this)[indTag], testo);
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
	 * Built once: list clicks only move indTag, OK applies options[indTag] to the working tag and
	 * the header colour, and Cancel restores selTagPrec.
	 */
	private Dialog creaTagDialog() {
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.tagdialogtitle);
        selTagPrec=indTag;
        final Tag[] options=Tag.getTags(this);
        TagAdapter adapter=new TagAdapter(this, R.layout.rigalistatag, R.id.nometag, options);
        builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    tag=options[indTag];
			    selTagPrec=indTag;
			    TextView tv=(TextView)findViewById(R.id.nomegiocatoreheader);
			    if (!tag.equals(Tag.NESSUNA_TAG)) {
    				tv.setTextColor(tag.getColore());
			    }
			    else tv.setTextColor(PlayerActivity.COLORE_NOTAG);
			}
		});
        builder.setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() {			
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialog(NOMETAG_DIALOG);             
            }
        });
		builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        indTag=selTagPrec;
				dialog.cancel();				
			}
		});
		// The first tag with the working tag's colour starts checked, or index 0 if none matches.
		int sel=0;
		for (int i=0;i<options.length;i++){
			if (options[i].getColore()==tag.getColore()) {
				sel=i;
				break;
			}			
		}		
		builder.setSingleChoiceItems(adapter, sel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                indTag=which;
                AlertDialog alert=(AlertDialog)dialog;
                // Edit is enabled only for an index above 0, matching onPrepareDialog.
                if (indTag>0) alert.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                else alert.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            }
        });
		return builder.create();
    }

	private Dialog creaNameDialog() {
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.namedialogtitle);        
        final EditText v=new EditText(this);
        v.setSingleLine();
        builder.setView(v);
        builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    // Only names of players seated at the table are rejected, with an exact,
			    // case-sensitive match. An empty entry keeps the name.
			    Giocatore[] giocatori=TableActivity.getPlayers();
			    boolean found=false;
			    String testo=v.getText().toString();
			    if (giocatori==null || testo ==null || testo.equals("")) found=false;
			    else for (Giocatore g : giocatori) {
			        if (g!=null) {
    			        if (g.getNome().equals(testo)) {
    			            found=true;
    			            break;
    			        }
    			        
    			    }
			    }
			    // A conflicting name shows an explanation whose OK reopens this dialog.
			    if (found) {
			        new AlertDialog.Builder(PlayerListActivity.this)
                    .setTitle(R.string.namenotvalid)
                    .setMessage(R.string.namenotvalid_desc)
                    .setNeutralButton(R.string.okbutton, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(NAME_DIALOG);
                            
                        }
                    }).show();
			    } else if (!testo.equals("")) {
			        // Only the working name and the header change here; currPlayer receives the
			        // name in aggiornaGiocatoreSelezionato.
			        nome=testo;
	                nomeView.setText(nome);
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
     * Lists Icona.ICONE_DEFAULT, with row 0 showing the tag_none drawable in place of its own
     * icon.
     */
    private Dialog creaIconDialog() {
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.icondialogtitle);
        final Icona[] options=Icona.ICONE_DEFAULT;
        final ArrayAdapter<Icona> adapter=new ArrayAdapter<Icona>(this, 
                R.layout.rigalistaicona,
                R.id.itemLabel,
                options) {
        	//Setta icona 
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		int icona;
        		View v=super.getView(position, convertView, parent);
        	    TextView tv=(TextView)v.findViewById(R.id.itemLabel);
        	    if (position==0) icona=R.drawable.tag_none;
        	    else icona=options[position].getIcona();
        	    tv.setCompoundDrawablesWithIntrinsicBounds(icona, 0, 0, 0);
        	    // 20 density-independent pixels rounded down: at density 2, 40.5 becomes 40
        	    // pixels.
        	    int padding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
        	    tv.setCompoundDrawablePadding(padding);
        	    return v;
        	}
        };
            
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
            	// Picking an icon sets the working icona and the header image; it reaches
            	// currPlayer when the pane is saved.
            	icona=options[position];
            	iconaView.setImageResource(icona.getIcona());
        		dialog.cancel();
            }
        });
        
        return builder.create();
    }
    
    /*****	FINE GESTIONE DIALOGS **********************/

}
