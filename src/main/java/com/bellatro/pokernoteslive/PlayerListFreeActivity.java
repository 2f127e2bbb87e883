/*
 * Free-version player list that shows five fixed sample players next to a prompt to buy the
 * premium version. onCreate builds the samples, reads the "mode" extra to choose the selection or
 * normal layout, wires the buy button and, on tablets, adds three disabled note tabs before
 * filling the list and its title. PlayerAdapter sorts the sample array by name in place and binds
 * each row through a cached PlayerHolder, choosing a picture by the player's name. Nothing here is
 * editable: the note fields are disabled, and done and cancel only close the screen.
 */
package com.bellatro.pokernoteslive;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;
import java.util.Comparator;

public class PlayerListFreeActivity extends TabActivity {

	/**
	 * Read in the constructor, before onCreate, and used to decide whether the note tabs and
	 * buy_content text are set up.
	 */
	private boolean isTablet;

	private EditText[] viewNote;
	private Tag[] tags;
	private ListView lista;
	private View[] tabViews;
	private Giocatore[] giocatori;
	/**
	 * mode is written by PlayerAdapter's constructor and read in getView; modalita is the launch
	 * mode taken from the intent.
	 */
	private int mode;
	/**
	 * Stays NORMAL_MODE (0) when the intent has no extras.
	 */
	private int modalita;

	public static final int MENU_HEIGHT = 50;

	public static final int NORMAL_MODE = 0;
	public static final int DELETE_MODE = 1;
	public static final int SELECT_PLAYER_MODE = 2;
	
	public PlayerListFreeActivity() {
		isTablet = LiveTableActivity.isTablet();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tags = Tag.getTags(this);
		
		// Uses tags 0, 1, 3 and 5 and default icons 0, 3, 5 and 6, so Tag.getTags must return at
		// least six tags and ICONE_DEFAULT hold at least seven icons; the order here does not
		// matter because the adapter sorts by name.
		giocatori = new Giocatore[] {
				new Giocatore("Ivey", new String[3], tags[0], Icona.ICONE_DEFAULT[0], 0, "Bellagio, Las Vegas",null),
				new Giocatore("Daniel", new String[] {"asd","",""}, tags[5], Icona.ICONE_DEFAULT[5], 0, "Sanremo, Italy",null),
				new Giocatore("John The Unreal", new String[] {"asd","",""}, tags[0], Icona.ICONE_DEFAULT[6], 0, "Monte Carlo Casino",null),
				new Giocatore("Robbie", new String[3], tags[3], Icona.ICONE_DEFAULT[3], 0,"Bellagio, Las Vegas",null),
				new Giocatore("Artificial Alex", new String[] {"asd","",""}, tags[1], Icona.ICONE_DEFAULT[0], 0,"Bellagio, Las Vegas",null)
				};
		
		// estraiamo le info dall'activity
		Intent intent = getIntent();
		Bundle b = getIntent().getExtras();
		if (b != null)
			modalita = intent.getExtras().getInt("mode", NORMAL_MODE);

		// se è una modalita di selezione
		if (modalita == SELECT_PLAYER_MODE) {
			// Selection layout: done and cancel both just finish without setting a result, so no
			// player is handed back.
			setContentView(R.layout.playerlist_selection_free);
			Button done = (Button) findViewById(R.id.donebtn_playerlist);
			Button cancel = (Button) findViewById(R.id.cancelbtn_playerlist);
			
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PlayerListFreeActivity.this.finish();
				}
			});

			done.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					PlayerListFreeActivity.this.finish();
				}
			});

		} else setContentView(R.layout.playerlist_free);
		
		// Both layouts must contain buy_body, buy_btn, lista_players and lista_titolo, which are
		// looked up whatever the mode.
		Resources res =  getResources();
		
		TextView tv = (TextView) findViewById(R.id.buy_body);
		tv.setText(Html.fromHtml(res.getString(R.string.buy_premium_players)));
		if (isTablet)
		{
			TextView tv1 = (TextView) findViewById(R.id.buy_content);
			tv1.setText(Html.fromHtml(res.getString(R.string.emptylist_body)));
		}
		Button buybtn = (Button) findViewById(R.id.buy_btn);
		
		
		
		buybtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utili.launchPremium(PlayerListFreeActivity.this);
				// finish takes this list off the back stack, so the user does not return to it
				// from the premium screen.
				PlayerListFreeActivity.this.finish();
			}
		});
		
		if (isTablet) {
			TabHost mTabHost = getTabHost();
			// Sized for the three setupTab calls below, whose pos values 0 to 2 index tabViews.
			viewNote = new EditText[3];
			tabViews = new View[3];

			for (int i = 0; i < 3; i++) {
				EditText et = new EditText(this);
				et.setEnabled(false);
				et.setBackgroundResource(R.drawable.edittext_orange);
				et.setGravity(Gravity.TOP);
				et.setHint(R.string.hintnote);
				et.setRawInputType(InputType.TYPE_CLASS_TEXT);
				// ORs the multi-line flag onto the text class set on the line before, so these two
				// calls must stay in this order.
				et.setRawInputType(et.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				viewNote[i] = et;
			}

			// aggiungiamo le tab

			mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

			// The call order fixes tab positions 0 to 2 and keeps them matched with the viewNote
			// indexes.
			setupTab("General", mTabHost, viewNote[0], 0);
			setupTab("Preflop", mTabHost, viewNote[1], 1);
			setupTab("Postflop", mTabHost, viewNote[2], 2);

			// modifichiamo la lista
			initLista();
			impostaTitolo();
		} else {
			getTabWidget().setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

				}
			});
			initLista();
			impostaTitolo();
		}
	}

	private void initLista() {

		lista = (ListView) findViewById(R.id.lista_players);
		PlayerAdapter adapter;

		// Both branches pass NORMAL_MODE; they differ only in the row layout and in the normal
		// list's choice mode being set to none.
		if (modalita == SELECT_PLAYER_MODE) {
			adapter = new PlayerAdapter(NORMAL_MODE, this,
					R.layout.playerlistradio_item, R.id.nome_playerlist, giocatori);

		} else {
			adapter = new PlayerAdapter(NORMAL_MODE, this, R.layout.playerlist_item,
					R.id.nome_playerlist, giocatori);
			lista.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		lista.setAdapter(adapter);

		// Keeps focus off row children so that clicks go to the list rows.
		lista.setItemsCanFocus(false);

	}

	private void impostaTitolo() {
		TextView tv = (TextView) findViewById(R.id.lista_titolo);
		String text = getResources().getString(R.string.playerlist);
		// Appends the count in parentheses, e.g. " (5)" for the five sample players.
		text += " (" + giocatori.length + ")";
		tv.setText(text);
	}

	/**
	 * tag serves as both the tab id and its label, and the tab's content is the given EditText
	 * itself.
	 */
	private void setupTab(String tag, TabHost mTabHost, final EditText content, int pos) {

		View tabview = createTabView(mTabHost.getContext(), tag, pos);

		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {

			@Override
			public View createTabContent(String tag) {
				return content;
			}
		});

		tabview.setEnabled(false);
		mTabHost.addTab(setContent);
	}

	private View createTabView(final Context context, final String text, int pos) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		tv.setTextColor(PlayerActivity.COLORE_TABTEXT);

		// Needs tabViews allocated first, which happens only in the tablet branch of onCreate.
		tabViews[pos] = view;

		return view;
	}


	/**
	 * Caches a row's child views in its tag so a recycled row skips the findViewById lookups.
	 */
	private static class PlayerHolder {
		public TextView nome;
		public TextView tavolo;
		public ImageView icona;
		public ImageView iconaNote;
		private CircleImageView pictureView;
	}

	private class PlayerAdapter extends ArrayAdapter<Giocatore> {

		
		private Giocatore[] data;
		private View[] rowView;

		public PlayerAdapter(int mod, Context context, int layoutResourceId,
				int textViewResourceId, Giocatore[] data) {

			super(context, layoutResourceId, textViewResourceId, data);
			this.data = data;
			mode = mod;
			// One slot per player, holding the last row view bound at that position.
			rowView = new View[data.length];
			// per ordinare i players in automatico
			Arrays.sort(data, new Comparator<Giocatore>() {
				@Override
				public int compare(Giocatore a, Giocatore b) {
					// String.compareTo is case-sensitive, giving Artificial Alex, Daniel, Ivey,
					// John The Unreal, Robbie; the sort works on giocatori itself, so
					// data[position] follows this order.
					return a.getNome().compareTo(b.getNome());
				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			PlayerHolder holder = null;

			Giocatore player = data[position];

			// A new row is inflated only when no recycled view is offered; the layout follows
			// modalita, which does not change while the activity runs.
			if (row == null) {
				holder = new PlayerHolder();
				if (mode != DELETE_MODE) {
					if (modalita == SELECT_PLAYER_MODE) {
						row = getLayoutInflater().inflate(
								R.layout.playerlistradio_item, null);
					} else {
						row = getLayoutInflater().inflate(R.layout.playerlist_item, null);
					}
				}

				holder.nome = (TextView) row.findViewById(R.id.nome_playerlist);
				holder.tavolo = (TextView) row.findViewById(R.id.tavolo_playerlist);
				holder.icona = (ImageView) row.findViewById(R.id.icona_playerlist);
				holder.iconaNote = (ImageView) row.findViewById(R.id.iconanote_lista);
				holder.pictureView = (CircleImageView) row.findViewById(R.id.player_image);
				// One unit scaled by Utili.density() and rounded to the nearest pixel: 1.5 gives
				// (int)2.0 = 2, 3.0 gives 3.
				holder.pictureView.setBorderWidth((int)(1*Utili.density() + 0.5f));
				holder.pictureView.setBorderColor(ContextCompat.getColor(PlayerListFreeActivity.this, R.color.playerPhotoBorder));
				row.setTag(holder);

			} else {
				holder = (PlayerHolder) row.getTag();
			}

			// Every field below is set on each call, because a recycled row still shows the
			// previous player's values.
			row.setBackgroundResource(R.drawable.listitem_background);
			holder.nome.setText(player.getNome());
			Tag tag = player.getTag();
			// Players tagged NESSUNA_TAG get the no-tag colour, all others their tag's colour.
			if (tag.equals(Tag.NESSUNA_TAG)) holder.nome.setTextColor(PlayerActivity.COLORE_NOTAG);
			else holder.nome.setTextColor(player.getTag().getColore());

			String ultimoTav = player.getUltimoTavolo();
			// Null and empty last-table values are treated alike and shown as a single space.
			if (ultimoTav == null || ultimoTav.equals("")) holder.tavolo.setText(" ");
			else holder.tavolo.setText(ultimoTav);

			int icona = player.getIcona().getIcona();
			holder.icona.setImageResource(icona);

			// Resource 0 clears the note icon, so a recycled row does not keep the previous
			// player's icon.
			if (player.hasNotes()) holder.iconaNote.setImageResource(R.drawable.note_presenti);
			else holder.iconaNote.setImageResource(0);

			rowView[position] = row;
			
			// Pictures are matched by exact name to bundled drawables, and every other name gets
			// no_pic; each branch sets an image so a recycled row never keeps an old one.
			if (player.getNome().equals("Daniel")) {
				holder.pictureView.setImageResource(R.drawable.negreanu);
				} else
				if (player.getNome().equals("Ivey")) {
					holder.pictureView.setImageResource(R.drawable.ivey);
					} else

					if (player.getNome().equals("Robbie")) {
						holder.pictureView.setImageResource(R.drawable.robbie);
						} else {holder.pictureView.setImageResource(R.drawable.no_pic);}

			return row;
		}
	}

}
