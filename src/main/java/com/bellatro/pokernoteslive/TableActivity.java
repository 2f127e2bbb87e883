/*
 * Shows a poker table screen: it scales a themed background to the measured layout, places seat
 * buttons at fixed spots for 6, 8, 9 or 10 seats, and lets the user pick a hero seat first and
 * then fill the other seats with new players or with players chosen from a list. Seated players
 * live in the static players array, with playersViews as a parallel array indexed by seat slot;
 * the seat ids 1 to 10 tie buttons, player views and saved PosizioneTavolo entries together.
 * Changes go through saveTable, which serializes the Tavolo, the seat array and the hero seat id
 * into one private file that loadTable reads back, rebuilding views once each seat button has been
 * laid out. Results from the player, list, picture, crop and notes screens return through
 * onActivityResult, which updates both arrays and the views and saves again.
 */
package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TableActivity extends Activity {
	
	/**
	 * Theme values double as the row indexes of the three-item choice list in creaTemaDialog and
	 * pick the background drawable in setupBackground, so their order must match that list.
	 */
	public static final int GREEN_THEME = 0;
	public static final int DARK_THEME = 1;
	public static final int BLUE_THEME = 2;
	
	/**
	 * Hint box width in dp; showHint converts it to pixels with the display density.
	 */
	public static final int HINT_WIDTH = 290;
	/**
	 * Name of the single private file for the stored table; only one table is kept at a time, and
	 * loadTable compares its id with the requested one.
	 */
	public static final String FILE_TAVOLO = "table";
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. That switch also has
	 * a case for Crop.REQUEST_CROP, so a clash with it would not compile.
	 */
	private static final int PLAYER_DATA_INTENT = 0;
	private static final int TABLE_NOTES_INTENT = 1;
	private static final int PLAYER_FROM_LIST_INTENT = 2;
	private static final int PLAYER_TAKE_PICTURE_INTENT = 3;
	private static final int PLAYER_SHOW_PICTURE_INTENT = 4;
	
	/**
	 * Action ids for the QuickAction popups; OPT_LIST is used by both the empty-seat popup and the
	 * player popup.
	 */
	private static final int OPT_REMOVE = 0;
	private static final int OPT_LIST = 1;
	private static final int OPT_MOVE = 2;
	private static final int OPT_DISABLE = 3;
	private static final int OPT_NEXT = 4;
	private static final int OPT_THEME = 5;
	private static final int OPT_NOTES = 6;
	private static final int OPT_NAME = 7;
	private static final int OPT_ODDS = 8;
	
	/**
	 * Ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog refreshes
	 * the theme dialog every time it is shown again.
	 */
	private static final int NAME_DIALOG = 0;
	private static final int TEMA_DIALOG = 1;
	private static final int ERROR_LOADING_TABLE_DIALOG = 2;
	private static final int RATE_DIALOG = 3;
	
	/**
	 * Button sides in dp, with XLARGE values for tablets. They become pixels as side*density+0.5
	 * truncated, so 34 at density 1.5 gives 51.
	 */
	public static final int LATO_HERO = 65;
	public static final int LATO_HERO_XLARGE = 94;
	public static final int LATO_NEW_PLAYER = 34;
	public static final int LATO_NEW_PLAYER_XLARGE = 50;
	
	private int purpose;
	private static DecimalFormat formatter = new DecimalFormat("###,###",new DecimalFormatSymbols(Locale.ITALY)); 
	/**
	 * Static, so it outlives this instance. It is read from LiveTableActivity in onCreate, changed
	 * by the theme dialog and handed back in onDestroy.
	 */
	private static int temaSelezionato = BLUE_THEME;
	private boolean hintEnabled;
	/**
	 * Index of the hint to show next; -1 means none has been stored yet.
	 */
	private int hintCounter;
	private int selTemaPrec;
	private float density;
	private int tableSize;
	/**
	 * Day-precision format for the date stored under RATING_LASTDATE.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	
	private boolean isRunning = false;
	/**
	 * Slot of the player whose picture or list request is pending. playerPhotoClicked and
	 * getPlayerFromView set it, and onActivityResult reads it.
	 */
	private int indexLastPlayerChanged = -1;
	private boolean isTablet;
	/**
	 * Long screen side over short side, so it is at least 1; addNewPlayerBtn uses it to stretch
	 * seat positions.
	 */
	private float screenRatio;
	/**
	 * True when a list pick should fill the empty seat stored in settingFromListNewPlayerBtn,
	 * false when it replaces the player at indexLastPlayerChanged.
	 */
	private boolean settingFromListFromNewPlayer;
	private View settingFromListNewPlayerBtn;

	/**
	 * Preference keys for the rating prompt; a missing RATING_PREF reads as -1, which marks the
	 * first run.
	 */
	private static final String RATING_PREF = "rating";
	private static final String RATING_LASTDATE = "last date";
	private static final int RATING_DONTASK = 0;
	private static final int RATING_LATER = 1;


	private RelativeLayout layout;
	private Tavolo tavolo;
	/**
	 * Static slot array shared through getPlayers and setPlayers; entry i belongs to the view in
	 * playersViews[i], and null means an empty slot.
	 */
	private static Giocatore[] players;
	private View[] playersViews;
	private DBManager dbManager;
	private boolean heroIsSet = false;
	private boolean backgroundModified = false;
	/**
	 * Pixel size of the scaled background; backgroundIncr is its scale factor, which
	 * addNewPlayerBtn applies to seat coordinates.
	 */
	private int backgroundWidth;
	private int backgroundHeight;
	private double backgroundIncr;
	private boolean isLocationCompleted = false;
	/**
	 * Seat id of the hero seat; 0 matches no seat because seat ids start at 1.
	 */
	private int heroSeatId = 0;

	/**
	 * Seat ids used as view ids; setupLayout assigns SEATn to seats[n-1], and saveTable stores
	 * them as positions.
	 */
	private final int SEAT1 = 1;
	private final int SEAT2 = 2;
	private final int SEAT3 = 3;
	private final int SEAT4 = 4;
	private final int SEAT5 = 5;
	private final int SEAT6 = 6;
	private final int SEAT7 = 7;
	private final int SEAT8 = 8;
	private final int SEAT9 = 9;
	private final int SEAT10 = 10;
	
	/**
	 * Empty-seat buttons by slot; removePlayerView swaps in the new button for a freed seat so the
	 * move loops can find it.
	 */
	private Button[] seats = null;
	private boolean hintVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Hint state is read only when hints are on; otherwise hintCounter keeps its default and
    	// showHint does nothing.
    	SharedPreferences sp = getPreferences(MODE_PRIVATE);
        hintEnabled = sp.getBoolean("showhint",true);
        if(hintEnabled){
        	hintCounter = sp.getInt("hint", -1);
        }
        
        // The theme must be known before setupBackground picks the drawable.
        temaSelezionato = LiveTableActivity.getTemaSelezionato();
        isTablet = LiveTableActivity.isTablet();
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		density = getResources().getDisplayMetrics().density;
		int screenWidth = getScreenWidth();
		int screenHeight = getScreenHeight();
		// For example, 1280x800 gives 1.6 in either orientation.
		screenRatio = screenHeight>screenWidth?(float)screenHeight/screenWidth:(float)screenWidth/screenHeight;
		dbManager = new DBManager(this);
		
		Intent intent = getIntent();
        // The intent must carry extras, and purpose is required. A newTableId of 0 lets loadTable
        // accept whatever table is stored.
        purpose = intent.getExtras().getInt("purpose");
        int newTableId = intent.getExtras().getInt("newTableId",0);
        // The content view must be set before layout lookups and before setupBackground draws into
        // it.
        setContentView(R.layout.table);
        
        layout = (RelativeLayout) findViewById(R.id.tablelayout);
        
        setupBackground();
        
        initMenu();
        
        // A new table is built only when purpose is 0 and no stored table matches. Location lookup
        // then supplies a default name. A stored table that cannot be read leaves tavolo null: its
        // error dialog closes the activity.
        if(!loadTable(newTableId) && purpose == 0){
                tableSize = intent.getExtras().getInt("size");
                players = new Giocatore[tableSize];
                playersViews = new View[tableSize];
                tavolo = new Tavolo(new Date(), "", tableSize,players, newTableId);
           	 	requestLocation();
                setupLayout();
                // Switches purpose so any later onCreate that reads this same intent skips the
                // new-table branch.
                intent.putExtra("purpose", 1);
           }else if(tavolo != null){
        	   TextView nomeTavolo = (TextView) findViewById(R.id.nometavolo);
        	   nomeTavolo.setText(tavolo.getNome());
           }
        
        // Hint and rating prompt come last, so the hint view is added on top of the seats.
        showHint();
        
        manageRateDialog();
        
    }

	/**
	 * The first run stores today's date with RATING_LATER. Later runs in RATING_LATER state ask
	 * again once more than three days have passed, showing RATE_DIALOG after 10 seconds, and
	 * RATING_DONTASK stops asking.
	 */
	private void manageRateDialog() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
        int res = pref.getInt(RATING_PREF, -1);
        if(res == -1){
        	SharedPreferences.Editor editor = pref.edit();
			editor.putString(RATING_LASTDATE, dateFormatter.format(new Date())).commit();
			editor.putInt(RATING_PREF, RATING_LATER).commit();
        }else if(res==RATING_LATER){
        	GregorianCalendar now = new GregorianCalendar();
        	// Moving now back three days and then testing after() means the stored date must be
        	// more than three days old.
        	now.add(GregorianCalendar.DAY_OF_YEAR, -3);
        	Date lastAsked;
			try {
				// A missing or unparsable stored date ends the method without asking.
				lastAsked = dateFormatter.parse(pref.getString(RATING_LASTDATE, ""));
			} catch (ParseException e) {
				e.printStackTrace();
				return;
			}
        	if(lastAsked != null && now.getTime().after(lastAsked)){
        		// TimerTask runs on the timer's own thread, so the dialog is posted to the UI
        		// thread, and isRunning skips it if the activity stopped during the delay.
        		// cancel() ends the timer after its one run.
        		final Timer timer = new Timer();
        		timer.schedule(new TimerTask() {
        			
        			@Override
        			public void run() {
        				runOnUiThread(new Runnable() {
        					
        					@Override
        					public void run() {
        						if(isRunning)
        							showDialog(RATE_DIALOG);
        					}
        				});
        				timer.cancel();
        			}
        		}, 10000);
        	}
        }
	}

	/**
	 * The popup offers theme, notes, name and odds. Before Honeycomb the menu button opens the
	 * options menu instead, and onOptionsItemSelected maps those items to the same actions.
	 */
	private void initMenu() {
		Resources res = getResources();
        ActionItem themeItem = new ActionItem(OPT_THEME, res.getString(R.string.theme), res.getDrawable(R.drawable.palette));
        ActionItem notesItem = new ActionItem(OPT_NOTES, res.getString(R.string.notedesc), res.getDrawable(R.drawable.list_player));
        ActionItem nameItem = new ActionItem(OPT_NAME, res.getString(R.string.table_name), res.getDrawable(R.drawable.edit_player));
        ActionItem oddsItem = new ActionItem(OPT_ODDS, res.getString(R.string.odds_calculator), res.getDrawable(R.drawable.percentage));
        
        final QuickAction opzioni = new QuickAction(this);
        opzioni.addActionItem(themeItem);
        opzioni.addActionItem(notesItem);
        opzioni.addActionItem(nameItem);
        opzioni.addActionItem(oddsItem);
        opzioni.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				switch(actionId){
				case OPT_THEME:
					showDialog(TEMA_DIALOG);
					break;
				case OPT_NAME:
					showDialog(NAME_DIALOG);
					break;
				case OPT_NOTES:
					openTableNotes();
					break;
				case OPT_ODDS:
					Utili.launchOddsCalculator(TableActivity.this);
					break;
				default:
					break;
				}
			}
		});
        
  
        Button menuBtn = (Button)findViewById(R.id.menu_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)					
					opzioni.show(v);
				else
					openOptionsMenu();
			}
		});
        
	}
    
    
    /**
     * Creates an empty-seat button at reference coordinates given in dp. A coordinate of 0 or less
     * centres the button on that axis instead of setting a margin.
     */
    private Button addNewPlayerBtn(int x, int y, int id) {
		int side;
		if(isTablet)
			side = (int) (LATO_NEW_PLAYER_XLARGE*density +0.5f);
		else
			side = (int) (LATO_NEW_PLAYER*density +0.5f);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(side, side);
		
	    // Inflated without a parent; the layout params are supplied by addView below.
	    final Button btn = (Button) getLayoutInflater().inflate(R.layout.newplayer, null);
	    btn.setId(id);
	    btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clicked) {
				newPlayerActionPerformed(clicked);
			}
		});

		
		ActionItem listItem = new ActionItem(OPT_LIST, getResources().getString(R.string.setfromlist),null);
		final QuickAction opzioni = new QuickAction(this);
		opzioni.addActionItem(listItem);
		opzioni.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if(actionId == OPT_LIST){
					// Offered only after the hero seat is set. The button is remembered so the
					// list result can seat the chosen player here.
					settingFromListFromNewPlayer = true;
					settingFromListNewPlayerBtn = btn;
					openPlayerList(btn);
				}
			}
		});
		
		btn.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View clicked) {
				if(heroIsSet)
					opzioni.show(clicked);
				
				return false;
			}
		});
		
	    
	    // The reference spots are scaled with the background so seats stay on the table image. The
	    // *= on an int truncates, so 190 with a factor of 2.22 gives 421.
	    if (backgroundModified){
	    	x *= backgroundIncr;
	    	y *= backgroundIncr;
	    }
	    
	    
	    // Trace for a phone with screenRatio 1.78 and no background scaling: y=280 becomes
	    // 280*0.87=243, and at density 2 the top margin is (int)(486.5)=486 px.
	    if(isTablet){
			x *= 1.52;
			y *= 1.52+(1.46-screenRatio);
		}else y *= (1+(1.65-screenRatio));

	    if(x > 0){
		    int start_px = (int) (x*density+0.5f);
			lp.leftMargin = start_px;
	    }else lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    if(y > 0){
	    	int top_px = (int) (y*density+0.5f);
	    	lp.topMargin = top_px;
	    }else lp.addRule(RelativeLayout.CENTER_VERTICAL);
	    
	    layout.addView(btn,lp);
	    return btn;
	}

	
	/**
	 * Seat spots are fixed per table size, and only 6, 8, 9 and 10 place buttons. Each seats[i]
	 * gets id i+1, which the saved positions depend on.
	 */
	private void setupLayout() {
		seats = new Button[tableSize];
		switch(tableSize){
		case 6: 
			// -1 as y centres the button vertically; -1 as x centres it horizontally, as in the
			// first 9-seat entry.
			seats[0] = addNewPlayerBtn(517,-1, SEAT1);
			seats[1] = addNewPlayerBtn(387,280, SEAT2);
			seats[2] = addNewPlayerBtn(65,-1, SEAT3);
			seats[3] = addNewPlayerBtn(190,280, SEAT4);
			seats[4] = addNewPlayerBtn(387,27, SEAT5);
			seats[5] = addNewPlayerBtn(190,27, SEAT6);
			break;
		case 8:
			seats[0] = addNewPlayerBtn(395,27, SEAT1);
			seats[1] = addNewPlayerBtn(185,27, SEAT2);
			seats[2] = addNewPlayerBtn(395,275, SEAT3);
			seats[3] = addNewPlayerBtn(185,275, SEAT4);
			seats[4] = addNewPlayerBtn(78,94, SEAT5);
			seats[5] = addNewPlayerBtn(512,94, SEAT6);
			seats[6] = addNewPlayerBtn(83,212, SEAT7);
			seats[7] = addNewPlayerBtn(507,212, SEAT8);
			break;
		case 9:
			seats[0] = addNewPlayerBtn(-1,295, SEAT1);
			seats[1] = addNewPlayerBtn(140,252, SEAT2);
			seats[2] = addNewPlayerBtn(67,185, SEAT3);
			seats[3] = addNewPlayerBtn(80,82, SEAT4);
			seats[4] = addNewPlayerBtn(205,23, SEAT5);
			seats[5] = addNewPlayerBtn(378,23, SEAT6);
			seats[6] = addNewPlayerBtn(510,82, SEAT7);
			seats[7] = addNewPlayerBtn(521,185, SEAT8);
			seats[8] = addNewPlayerBtn(448,252, SEAT9);
			break;
		case 10:
			seats[0] = addNewPlayerBtn(527,-1, SEAT1);
			seats[1] = addNewPlayerBtn(93,230, SEAT2);
			seats[2] = addNewPlayerBtn(58,-1, SEAT3);
			seats[3] = addNewPlayerBtn(210,290, SEAT4);
			seats[4] = addNewPlayerBtn(370,290, SEAT5);
			seats[5] = addNewPlayerBtn(495,230, SEAT6);
			seats[6] = addNewPlayerBtn(96,80, SEAT7);
			seats[7] = addNewPlayerBtn(210,22, SEAT8);
			seats[8] = addNewPlayerBtn(370,22, SEAT9);
			seats[9] = addNewPlayerBtn(495,80, SEAT10);
			break;
		}
	}


	/**
	 * Picks the theme drawable. If the measured layout is larger than the bitmap in either
	 * direction, the bitmap is scaled up with its aspect ratio kept, and the scale factor is
	 * recorded for seat placement. Otherwise the resource is used unscaled.
	 */
	private void setupBackground() {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    
	    Drawable d = null;
		
		int background = 0;
	    
	    switch(temaSelezionato){
	    case GREEN_THEME:
	    	background = R.drawable.tavolo_green;
	    	break;
	    case DARK_THEME:
	    	background = R.drawable.tavolo_dark;
	    	break;
	    case BLUE_THEME:
	    	background = R.drawable.tavolo_blue;
	    	break;
	    }
	    
	    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),background, options);
	   
	    
	    // Target size comes from MeasureLayout's stored height and width.
	    int height = MeasureLayout.getAltezza();
	    int width = MeasureLayout.getLarghezza();
	    
	    int originalBackgroundHeight = bitmap.getHeight();
	    int originalBackgroundWidth = bitmap.getWidth();
	    
	    
	    if (height > originalBackgroundHeight && width > originalBackgroundWidth){
	    	backgroundModified = true;
	    	
	    	// The larger ratio wins, so the image covers the layout. For a 640x360 image on
	    	// 1280x800, margH = 800/360 = 2.22 and margW = 1280/640 = 2, so the first branch runs.
	    	double margH = (double)height/originalBackgroundHeight;
	    	double margW = (double)width/originalBackgroundWidth;
	    	
	    	if(margH > margW){	
	    		backgroundWidth = originalBackgroundWidth*height/originalBackgroundHeight;
	    		backgroundHeight = height;
	    		width = backgroundWidth;
	    	}else{	
	    		// Aspect ratio is preserved. On 1280x700, height = 360*1280/640 = 720, width =
	    		// 1280, and backgroundIncr later becomes 1280/640 = 2.0.
	    		backgroundHeight = originalBackgroundHeight*width/originalBackgroundWidth;
	    		backgroundWidth = width;
	    		height = backgroundHeight;
	    	}
	    	    	
	    }else if (height > originalBackgroundHeight){
	    	// Only taller: the width follows the ratio. A 640x360 image on a 600x720 layout
	    	// becomes 1280x720, so backgroundIncr is 2.0.
	    	backgroundModified = true;
	    	backgroundWidth = originalBackgroundWidth*height/originalBackgroundHeight;
	    	backgroundHeight = height;
	    	width = backgroundWidth;
	    }else if (width > originalBackgroundWidth){
	    	// Only wider: the height follows the ratio, so 640x360 on 960x300 becomes 960x540.
	    	backgroundModified = true;
	    	backgroundHeight = originalBackgroundHeight*width/originalBackgroundWidth;
	    	backgroundWidth = width;
	    	height = backgroundHeight;
	    }
	    
	    if (backgroundModified){
	    	d = new BitmapDrawable(Bitmap.createScaledBitmap(bitmap, width, height, true));
	    	// The ratio of widths equals the factor used for both sides, apart from integer
	    	// rounding.
	    	backgroundIncr = (double)backgroundWidth/originalBackgroundWidth;
	    }
	    
	    if(d==null) layout.setBackgroundResource(background);
	    else
	    	layout.setBackgroundDrawable(d);
	    
	    // Minimum size lets the layout grow to the scaled image rather than clip it.
	    layout.setMinimumHeight(height);
	    layout.setMinimumWidth(width);
	    
	    
	}
	
	
	
	/**
	 * Opens the full or free list screen in selection mode. When replacing a seated player,
	 * getPlayerFromView is called only to set indexLastPlayerChanged, which onActivityResult uses.
	 */
	private void openPlayerList(View v) {
		Class c = Utili.isFullVersion? PlayerListActivity.class : PlayerListFreeActivity.class;
		Intent intent = new Intent(this, c);
    	intent.putExtra("mode", PlayerListActivity.SELECT_PLAYER_MODE);
    	if(!settingFromListFromNewPlayer)
    		getPlayerFromView(v.getId());

		startActivityForResult(intent, PLAYER_FROM_LIST_INTENT);	
	}


	/**
	 * Shows hints[hintCounter] and stores the next index, wrapping at the array length. With 5
	 * hints, -1 shows hint 0 and stores 1, 4 shows hint 4 and stores 0, and 7 shows hint 0 and
	 * stores 3.
	 */
	private void showHint() {
		if(hintEnabled){
			hintVisible = true;
			String[] hints = getResources().getStringArray(R.array.hints);
			String msg;
			if(hintCounter == -1 || hintCounter >= hints.length)
				msg = hints[0];
			else 
				msg = hints[hintCounter];
			
			if(hintCounter == -1)
				hintCounter = 1;
			else hintCounter = (hintCounter+1)%hints.length;
			 
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			final SharedPreferences.Editor editor = sp.edit();
			editor.putInt("hint", hintCounter);
			editor.commit();
			
			LayoutInflater inflater = getLayoutInflater(); 
			final int larghezza = (int) (HINT_WIDTH*density+0.5f); 
		    // The inflated box is found again by rimuoviHint through R.id.casellainit.
		    RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.initview, null);
		    TextView tv = (TextView) view.findViewById(R.id.testoinit);     
		    tv.setText(Html.fromHtml(msg));
		    
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(larghezza, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    params.addRule(RelativeLayout.CENTER_IN_PARENT);
		    Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			view.startAnimation(animation);
		    
		    layout.addView(view,params);
		    
		    Resources res = getResources();
	        ActionItem disableItem = new ActionItem(OPT_DISABLE, res.getString(R.string.disable_hints),null);
	        ActionItem nextItem = new ActionItem(OPT_NEXT, res.getString(R.string.next_hint), null);
	        final QuickAction opzioni = new QuickAction(this);
	        opzioni.addActionItem(nextItem);
	        opzioni.addActionItem(disableItem);
	        
	        // "Next" swaps in the following hint at once. "Disable" asks first, then stores
	        // showhint=false so later launches skip hints.
	        opzioni.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				
				@Override
				public void onItemClick(QuickAction quickAction, int pos, int actionId) {
					switch(actionId){
					
					case OPT_DISABLE:
						new AlertDialog.Builder(TableActivity.this)
						.setTitle(R.string.disable_hints)
						.setMessage(R.string.disable)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reuses the editor from above; only showhint changes here, since
								// the hint index was already committed.
								editor.putBoolean("showhint", false);
								editor.commit();
								rimuoviHint();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
						break;
					case OPT_NEXT:
						rimuoviHint();
						showHint();
						break;
					}
				}
			});
	        
	        view.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					opzioni.show(v);
					return false;
				}
			});
		}
	}


	/**
	 * The first tap on an empty seat makes it the hero seat; every later tap seats a new default
	 * player there.
	 */
	private void newPlayerActionPerformed(View v) {
		if(hintVisible)
			rimuoviHint();
		
		if(!heroIsSet){
			setHeroSeat(v);
		}else{
			aggiungiPlayer(v, null);	
		}
		
	}
	
	/**
	 * Seats a player in place of sourceView. A non-null player must already be in players, since
	 * its slot is found by ID. A null player takes the first empty slot and gets a default named
	 * after it: with slots 0 and 1 filled, slot 2 gets the player string plus " 3".
	 */
	private View aggiungiPlayer(View sourceView, Giocatore player) {
		int playerPos = -1;
		boolean isNewPlayer = false;
		if(player != null){
			int id = player.getID();
			for(int i=0; i<players.length; i++){
				if(players[i]!=null && players[i].getID() == id){
					playerPos = i;
					break;
				}
			}
		}else{
			for(playerPos=0; playerPos<players.length; playerPos++)
				if(players[playerPos] == null)
					break;
			
			String name = getResources().getString(R.string.player)+" "+(playerPos+1);
			isNewPlayer = true;
			
			player = new Giocatore(name, new String[3], Tag.NESSUNA_TAG, Icona.ICONE_DEFAULT[0], 0, tavolo.getNome(),null);
			players[playerPos]=player;
		}
		
		// A freshly built player needs no update; a loaded or chosen one is refreshed so its
		// stored data shows.
		final PlayerView playerView = new PlayerView(player,this);
		playersViews[playerPos] = playerView;
		addPlayerView(playerView, sourceView);
		if(!isNewPlayer)
			playerView.update();
		// The seat id moves from the button to the player view. saveTable stores this id as the
		// seat, and getPlayerFromView matches on it.
		playerView.setId(sourceView.getId());
		playerView.setPlayerClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playerButtonActionPerformed(playerView);
			}
		});
		playerView.setPhotoClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				playerPhotoClicked(playerView);
			}
		});
		addLongClickPopupToPlayerView(playerView);	
		// Each addition is written to the table file at once.
		saveTable();
		return playerView;
	}	

	/**
	 * Puts an empty seat button back and clears the slot whose player equals the removed one. The
	 * file is rewritten on the next saveTable, at the latest in onPause.
	 */
	protected void rimuoviPlayer(PlayerView view) {
		removePlayerView(view);
		Giocatore player = view.getPlayer();
		for(int i=0; i<players.length; i++){
			if(players[i]!=null && players[i].equals(player)){
				players[i] = null;
				playersViews[i] = null;
				break;
			}
		}
	}

	/**
	 * Does nothing when no hint box is in the layout, for example after it was already removed.
	 */
	private void rimuoviHint() {
		View v = findViewById(R.id.casellainit);
		if(v!=null){
			hintVisible = false;
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			v.startAnimation(animation);
			layout.removeView(v);
		}
		
	}
	
	/**
	 * Replaces a seat button with the hero image centred on the same spot. The button must already
	 * be laid out, because its position is read here. At density 2, a 68 px button at left 100
	 * gives a 130 px hero with left 100-65+34=69, so both centres sit at 134.
	 */
	private void setHeroSeat(View v){
		int l = v.getLeft();
    	int t = v.getTop();
    	int h = v.getHeight()/2;
    	
    	ImageView nuova = new ImageView(this);
    	nuova.setImageResource(R.drawable.hero);
    	
    	int larghezza;
 		if(isTablet)
 			larghezza = (int) (LATO_HERO_XLARGE*density +0.5f);
 		else
 			larghezza = (int) (LATO_HERO*density +0.5f);
 		
    	int m = larghezza/2;
    	layout.removeView(v);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(larghezza, larghezza);
    	lp.leftMargin=l-m+h;
    	lp.topMargin=t-m+h;
    	Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_center);
		nuova.startAnimation(animation);
    	layout.addView(nuova,lp);
    	heroIsSet = true;
    	// The hero image carries the seat id, which lets effettuaLongClick and addPlayerView
    	// recognise the hero seat by id.
    	heroSeatId = v.getId();
    	nuova.setId(heroSeatId);
    	
    	nuova.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(TableActivity.this, R.anim.shrink_and_grow);
				v.startAnimation(animation);
				openTableNotes();
			}
		});
    	nuova.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				effettuaLongClick(v,null);
				return true;
			}
		});
	}
	
	
	
	/**
	 * Sends the player and its slot; PlayerActivity returns both, and the slot picks the view in
	 * updatePlayerView.
	 */
	private void playerButtonActionPerformed(PlayerView playerView) {
		if(hintVisible)
			rimuoviHint();
		
		Intent intent = new Intent(this, PlayerActivity.class);
		int pos = getIndexForPlayerView(playerView);
		intent.putExtra("Giocatore", playerView.getPlayer());
		intent.putExtra("Index", pos);
		startActivityForResult(intent, PLAYER_DATA_INTENT);
	}
	
	/**
	 * Records the slot first. Then it shows the picture if the player has a valid one, or starts
	 * the picker, whose result is cropped before it is stored.
	 */
	private void playerPhotoClicked(PlayerView v){
		indexLastPlayerChanged = getIndexForPlayerView(v);
		if(v.getPlayer().hasValidPicture()){
			Intent intent = new Intent(this, PictureActivity.class);
			intent.putExtra("player", v.getPlayer());
			startActivityForResult(intent, PLAYER_SHOW_PICTURE_INTENT);
		}else{
			Intent intent = ImagePicker.getPickImageIntent(this, v.getPlayer());
			startActivityForResult(intent, PLAYER_TAKE_PICTURE_INTENT);
		}
	}
    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(hintVisible)
			rimuoviHint();
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_tavolo_dark, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item 1 of the menu resource is enabled only after the location lookup has set the table
		// name, so it depends on the item order in that menu.
		if(isLocationCompleted)
			menu.getItem(1).setEnabled(true);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		
		int id = item.getItemId();
		if(id == R.id.nomemenu){
			showDialog(NAME_DIALOG);
		}else if(id == R.id.temamenu){
			showDialog(TEMA_DIALOG);
		}else if(id == R.id.notemenu){
			openTableNotes();
		}else if(id == R.id.oddsmenu){
			Utili.launchOddsCalculator(this);
		}else processed = false;

    	 
		// Returning false for unknown ids leaves them to the default handling.
		return processed;
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case NAME_DIALOG:
			dialog = creaNameDialog();
			break;
		case TEMA_DIALOG:
			dialog = creaTemaDialog();
			break;
		case ERROR_LOADING_TABLE_DIALOG:
			dialog = creaErrorLoadingTableDialog();
			break;
		case RATE_DIALOG:
			dialog = createRateDialog();
			break;
		default:
			break;
		}
		return dialog;
	}
	

	/**
	 * Sure and No both store RATING_DONTASK; Sure also opens the store page with ACTION_VIEW.
	 * Later stores today's date and keeps RATING_LATER, so the prompt returns after another three
	 * days.
	 */
	private Dialog createRateDialog() {
		return new AlertDialog.Builder(this)
		.setMessage(R.string.rate)
		.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = getPreferences(MODE_PRIVATE);
				pref.edit().putInt(RATING_PREF, RATING_DONTASK).commit();
				
				String url = "http://www.amazon.com/gp/mas/dl/android?p=live.table";
         	   	Intent i = new Intent(Intent.ACTION_VIEW);
         	   	i.setData(Uri.parse(url));
         	   	startActivity(i);
				
			}
		})
		.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(RATING_LASTDATE, dateFormatter.format(new Date())).commit();
				editor.putInt(RATING_PREF, RATING_LATER).commit();
								
			}
		})
		.setNegativeButton(R.string.no_thx, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = getPreferences(MODE_PRIVATE);
				pref.edit().putInt(RATING_PREF, RATING_DONTASK).commit();
			}
		})
		.show();
	}


	/**
	 * Radio taps change temaSelezionato at once, but the background is redrawn only on OK. Cancel
	 * restores the value saved in selTemaPrec.
	 */
	private Dialog creaTemaDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tablethemedialogtitle);
		
		selTemaPrec = temaSelezionato;
		
		String[] options = {"Green", "Dark", "Blue"};
		
		builder.setSingleChoiceItems(options, selTemaPrec, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				temaSelezionato = which;
			}
		});
		
		builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sp = getPreferences(MODE_PRIVATE);
				// Stores the theme under "tema" in this activity's preferences, then redraws the
				// background with the new drawable.
				sp.edit().putInt("tema", temaSelezionato).commit();
				
				selTemaPrec = temaSelezionato;
				
				setupBackground();
				
				dialog.cancel();
			}
		});
		
		builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				temaSelezionato = selTemaPrec;
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The theme dialog is reused between shows, so the current theme is checked again each
		// time.
		switch(id){
		case TEMA_DIALOG:
			AlertDialog alert = (AlertDialog) dialog;
			alert.getListView().setItemChecked(temaSelezionato, true);
			break;
		default: super.onPrepareDialog(id, dialog);	
		}
	}


	/**
	 * OK and back both finish the activity, so it never stays open without a loaded table.
	 */
	private Dialog creaErrorLoadingTableDialog() {
		return new AlertDialog.Builder(this)
		.setMessage(R.string.error_loading_table)
		.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TableActivity.this.finish();					
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				TableActivity.this.finish();
			}
		})
		.create();
		
	}

	/**
	 * Reads tavolo's name when the dialog is built, so tavolo must be set by then.
	 */
	private Dialog creaNameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tablenamedialogtitle);
		
		
		final EditText v = new EditText(this);
		v.setSingleLine();
		
		v.setText(tavolo.getNome());
		builder.setView(v);
		
		builder.setPositiveButton(R.string.okbutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(v.getText()!=null){
					String nome = v.getText().toString();
					impostaNomeTavolo(nome);
					dialog.cancel();				}	
			}

		});
		
		builder.setNegativeButton(R.string.cancelbutton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
		});
		
		return builder.create();
	}
	
	
	/**
	 * Saves the new name, then stamps it as the last table of every seated player in the database
	 * and updates the table notes record, opening and closing the database around the batch.
	 */
	private void impostaNomeTavolo(String nome) {
		tavolo.setNome(nome);
		saveTable();
		
		dbManager.open();
		for(Giocatore g:players){
			if(g!=null){
				g.setUltimoTavolo(nome);
				dbManager.updatePlayer(g);
			}
		}
		dbManager.modificaNota(tavolo.getNote());
		dbManager.close();
		
		TextView nomeTavolo = (TextView) findViewById(R.id.nometavolo);
 	   	nomeTavolo.setText(nome);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only successful results are handled; a cancelled screen leaves the table unchanged.
		if(resultCode==RESULT_OK)
			switch(requestCode){
			case PLAYER_DATA_INTENT:
				//Intent from PlayerActivity
					Giocatore giocatore = (Giocatore) data.getSerializableExtra("Giocatore");
					if(giocatore != null){
						// Index is the slot that playerButtonActionPerformed sent out; it chooses
						// which view is refreshed.
						int index = data.getIntExtra("Index", -1);
						updatePlayerView(giocatore, index);
						
						String text = giocatore.getNome()+" "+getResources().getString(R.string.data_saved);
				        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
				        toast.show();
				        saveTable();
					}
				break;
			case TABLE_NOTES_INTENT :
				//Intent from the table notes screen
				tavolo = (Tavolo) data.getSerializableExtra("tavolo");
				// The returned table is a copy: it keeps this table's live seating.
				tavolo.setGiocatori(players);
				saveTable();
				// An empty returned name keeps the current one; a non-empty one is also copied to
				// the players in the database.
				if(!"".equals(tavolo.getNome()))
					impostaNomeTavolo(tavolo.getNome());
				
				Toast toast = Toast.makeText(this, R.string.tablenotes_saved, Toast.LENGTH_SHORT);
		        toast.show();
		        
		        saveTable();
				break;
			case PLAYER_FROM_LIST_INTENT:
				Giocatore sel = (Giocatore) data.getSerializableExtra("player");
				// The chosen player now sits at this table, so chips reset to 0 and the last table
				// is stamped before the database update.
				sel.setChips(0);
				sel.setUltimoTavolo(tavolo.getNome());
				dbManager.open();
				dbManager.updatePlayer(sel);
				dbManager.close();
				if(settingFromListFromNewPlayer){
					// The player goes into the first empty slot before aggiungiPlayer, which finds
					// its slot by ID. With slots 0 and 2 filled, pos is 1.
					int pos;
					for(pos=0; pos<players.length; pos++){
						if(players[pos] == null)
							break;
					}
					players[pos] = sel;
					aggiungiPlayer(settingFromListNewPlayerBtn, sel);
				}else
					updatePlayerView(sel,indexLastPlayerChanged);
				String text = sel.getNome()+" "+getResources().getString(R.string.player_added);
		        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		        toast.show();
		        saveTable();
				break;
			case PLAYER_TAKE_PICTURE_INTENT:
				// The picked image is cropped into the player's picture file; the crop result
				// returns as Crop.REQUEST_CROP below.
				Giocatore player = players[indexLastPlayerChanged];
				File pictureFile = Utili.createPlayerPictureFile(player);
				Uri imageUri = ImagePicker.getUriFromResult(this, resultCode, data);
				Crop.of(imageUri, Uri.fromFile(pictureFile)).start(this);
				break;
			case PLAYER_SHOW_PICTURE_INTENT: 
				// The picture screen returns the player, possibly changed, and it replaces both
				// the slot and the view's data.
				player = (Giocatore) data.getSerializableExtra("player");
				players[indexLastPlayerChanged] = player;
				PlayerView playerView = (PlayerView) playersViews[indexLastPlayerChanged];
				playerView.setPlayer(player);
				playerView.update();
				saveTable();
				break;
			case Crop.REQUEST_CROP:
				// A missing output URI means no crop was recorded, and the player is left as it
				// was. Otherwise the file is attached and the player is upserted so the database
				// keeps it.
				Uri output = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if(output!=null){
					File outputFile = new File(output.getPath());
					player = players[indexLastPlayerChanged];
					player.setPictureFile(outputFile);
					PlayerView view = (PlayerView) playersViews[indexLastPlayerChanged];
					view.update();
					
					dbManager.open();
					dbManager.upsertPlayer(player);
					dbManager.close();
					
					saveTable();
				}
					
				
				break;
			}	
	}

	/**
	 * pos must be the slot of a seated player whose view is a PlayerView.
	 */
	private void updatePlayerView(Giocatore newPlayer, int pos) {
		players[pos] = newPlayer;
		final PlayerView view = (PlayerView) playersViews[pos];
		view.setPlayer(newPlayer);
		view.update();	
	}

	/**
	 * Static access to the current slot array for code outside this activity.
	 */
	public static Giocatore[] getPlayers() {
		return players;
	}

	public static void setPlayers(Giocatore[] arr) {
		players = arr;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Pairs each seated player with its seat id; empty slots stay null. The write order of table,
	 * positions and hero id must match the read order in loadTable, and an IOException is only
	 * logged.
	 */
	private void saveTable() {
		PosizioneTavolo[] arrPos = new PosizioneTavolo[players.length];
		for(int i=0; i<players.length; i++)
			if(players[i] != null && playersViews[i] != null)
				arrPos[i] = new PosizioneTavolo(players[i],playersViews[i].getId());
		try {
			FileOutputStream fileout = openFileOutput(FILE_TAVOLO,MODE_PRIVATE);
			ObjectOutputStream out = new ObjectOutputStream(fileout);
			out.writeObject(tavolo);
			out.writeObject(arrPos);
			out.writeInt(heroSeatId);
			out.flush();
			out.close();
		} catch (IOException e) {e.printStackTrace();}
	}

	/**
	 * Returns false when no file exists or when it holds another table while tableId is non-zero.
	 * An unreadable file also returns false, clears tavolo and shows the error dialog. Otherwise
	 * it rebuilds the seats and returns true.
	 */
	private boolean loadTable(int tableId) {
		File file = getFileStreamPath(FILE_TAVOLO);
		if(!file.exists())
			return false;
		
		PosizioneTavolo[] arrPos;
		// try-with-resources closes the file stream even when reading fails.
		try (FileInputStream filein = openFileInput(FILE_TAVOLO)) {
			ObjectInputStream in = new ObjectInputStream(filein);
			tavolo = (Tavolo) in.readObject();
			if(tableId != 0 && tavolo.getTableId()!=tableId)
				return false;
			
			arrPos = (PosizioneTavolo[]) in.readObject();
			heroSeatId = in.readInt();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			tavolo = null;
			showDialog(ERROR_LOADING_TABLE_DIALOG);
			return false;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			tavolo = null;
			showDialog(ERROR_LOADING_TABLE_DIALOG);
			return false;
		}
		
		
		// Size and slots come from the stored table, and fresh empty seat buttons are laid out for
		// them.
		tableSize = tavolo.getSize();
		players = tavolo.getGiocatori();
		playersViews = new View[players.length];
		
		setupLayout();

		// Saved players can only be placed once each seat button has a position, so every button
		// waits for its first global layout and then removes its listener to run once. There it
		// seats the saved player whose seat equals its id, or becomes the hero seat when its id
		// matches heroSeatId.
		if(seats!=null)
			for(final Button b:seats){
				ViewTreeObserver observer = b.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						int id = b.getId();
						for(PosizioneTavolo pos: arrPos){
								if(pos!=null){
								if(pos.getSeat() == id){
									b.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									aggiungiPlayer(b, pos.getGiocatore());
									return;
								}
							}
						}
						b.getViewTreeObserver().removeGlobalOnLayoutListener(this);			
						// The hero seat is restored whether or not any player was saved.
						if(heroSeatId ==id)
							setHeroSeat(b);
					}
				}); 
				
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						newPlayerActionPerformed(v);
					}
				});
			}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Hands the theme back so the next screen that reads it starts with the same choice.
		LiveTableActivity.setTemaSelezionato(temaSelezionato);
		super.onDestroy();
	}

	/**
	 * Remove asks for confirmation first. "Set from list" clears the new-seat flag so the pick
	 * replaces this player, and Move enters seat-change mode.
	 */
	private void addLongClickPopupToPlayerView(final PlayerView playerView) {
		Resources res = getResources();
        ActionItem removeItem = new ActionItem(OPT_REMOVE, res.getString(R.string.remove),null);
        ActionItem listItem = new ActionItem(OPT_LIST, res.getString(R.string.setfromlist),null);
        ActionItem moveItem = new ActionItem(OPT_MOVE, res.getString(R.string.move), null);
        final QuickAction opzioni = new QuickAction(this);
        opzioni.addActionItem(removeItem);
        opzioni.addActionItem(listItem);
        opzioni.addActionItem(moveItem);
        opzioni.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				switch(actionId){
				case OPT_REMOVE:
					new AlertDialog.Builder(TableActivity.this)
					.setTitle(R.string.delete_title)
					.setMessage(R.string.deletereally)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TableActivity.this.rimuoviPlayer(playerView);
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
					break;
				case OPT_LIST:
					settingFromListFromNewPlayer = false;
					openPlayerList(playerView);
					break;
				case OPT_MOVE:
					enableChangeSeat(playerView);
					break;
				}
			}
		});
        playerView.setLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				effettuaLongClick(v,opzioni);
				return true;
			}
		});
	}

	/**
	 * Finds a player by the seat id of its view and, as a side effect, records its slot in
	 * indexLastPlayerChanged; returns null when no view has that id.
	 */
	private Giocatore getPlayerFromView(int id) {
		for(int i=0; i<playersViews.length; i++)
			if (playersViews[i]!=null && playersViews[i].getId() == id){
				indexLastPlayerChanged = i;
				return players[i];
			}
		return null;
	}

	@SuppressWarnings("unused")
	private PlayerView getPlayerViewForPlayer(Giocatore player) {
		View view;
		for(int i=0; i<playersViews.length; i++){
			view = playersViews[i];
			if(view!=null && view instanceof PlayerView && ((PlayerView)view).getPlayer().equals(player))
				return (PlayerView) view;
		}
		return null;
	}
	
	/**
	 * Matches by view equality; -1 means the view is no longer in playersViews.
	 */
	private int getIndexForPlayerView(PlayerView view) {
		for(int i=0; i<playersViews.length; i++)
			if (playersViews[i]!=null && playersViews[i].equals(view)){
				return i;
			}
		return -1;
	}

	/**
	 * A long press on the hero image, whose id equals heroSeatId, enters move mode directly;
	 * player views show their popup.
	 */
	private void effettuaLongClick(View v, QuickAction options) {
		if(options != null)
			options.show(v);
		
		if(hintVisible)
			rimuoviHint();
		
		if(v.getId()== heroSeatId){
			enableChangeSeat(v);
		}
	}
	
	/**
	 * Adds source in place of dest and centres it on dest. dest's half height serves for both
	 * axes, since seat buttons are square. A 68 px seat at (100,200) with a 200x80 player view
	 * gives margins 100-100+34=34 and 200-40+34=194, keeping the centre at (134,234).
	 */
	private void addPlayerView(View source, View dest){
		RelativeLayout.LayoutParams lp;
		
		int width;
		int height;
		// A view going onto the hero seat gets the hero size; others get PlayerView's fixed size
		// for this table size.
		if(source.getId()==heroSeatId){
		 	int size = (int) ((isTablet?LATO_HERO_XLARGE:LATO_HERO)*density +0.5f);
		 	lp = new RelativeLayout.LayoutParams(size, size);
		 	width = height = size;
		}else{
			height = PlayerView.getFixedHeight();
			width = PlayerView.getFixedWidth(tableSize);
			lp = new RelativeLayout.LayoutParams(width, height);
		}
		
		int l = dest.getLeft();
    	int t = dest.getTop();
    	int h = dest.getHeight()/2;
    	
    	
    	int x = width/2;
    	int y = height/2;
    	
    	layout.removeView(dest);

    	lp.leftMargin=l-x+h;
    	lp.topMargin=t-y+h;
    	
    	Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_center);
		source.startAnimation(animation);
    	layout.addView(source,lp);
	}
	
	/**
	 * Puts an empty seat button centred where rootView was, with the same id. A 200x80 view at
	 * (34,194) with a 68 px side gives (34-34+100, 194-34+40) = (100,200).
	 */
	private void removePlayerView(View rootView){
		int side;
		if(isTablet)
			side = (int) (LATO_NEW_PLAYER_XLARGE*density +0.5f);
		else
			side = (int) (LATO_NEW_PLAYER*density +0.5f);
		
		Button nuova = new Button(this);
		nuova.setBackgroundResource(R.drawable.newplayer_selector);
		
		int l = rootView.getLeft();
    	int t = rootView.getTop();
    	int y = rootView.getHeight()/2;
    	int x = rootView.getWidth()/2;
    	
    	int m = side/2;
    	
    	
	    Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		rootView.startAnimation(animation);
		layout.removeView(rootView);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(side, side);
    	lp.leftMargin=l-m+x;
    	lp.topMargin=t-m+y;
    	layout.addView(nuova,lp);
    	
    	nuova.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				newPlayerActionPerformed(v);
			}
		});
    	
    	int id = rootView.getId();
		nuova.setId(id);
		// The new button replaces its entry in seats so enableChangeSeat and restoreNormalButtons
		// see it.
		for(int i=0; i<seats.length; i++){
			Button seat = seats[i];
			if(seat.getId()==id){
				seats[i]=nuova;
				break;
			}
		}
	}
	
	/**
	 * source is the occupied view and dest the free seat. The player is looked up after
	 * removePlayerView but before aggiungiPlayer, because playersViews still holds source under
	 * its old id until aggiungiPlayer replaces that slot.
	 */
	private void movePlayer(View source, View dest) {
		removePlayerView(source);
		if(source.getId() == heroSeatId)
			setHeroSeat(dest);
		else{
			Giocatore g = getPlayerFromView(source.getId());
			aggiungiPlayer(dest, g);
			source.setId(dest.getId());
		}
		restoreNormalButtons();
	}
	
	/**
	 * A seat counts as free when its measured width equals the empty-button side in pixels. Free
	 * seats get the inverted look and move v there when tapped, and a tap on the table background
	 * leaves move mode.
	 */
	private void enableChangeSeat(final View v){
		for(Button seat:seats){
			int side;
			if(isTablet)
				side = (int) (LATO_NEW_PLAYER_XLARGE*density +0.5f);
			else
				side = (int) (LATO_NEW_PLAYER*density +0.5f);
			if(seat.getWidth()==side){
				seat.setBackgroundResource(R.drawable.newplayer_selector_inverted);
				
				seat.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						movePlayer(v, view);
					}
				});
			}
		}
		
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				restoreNormalButtons();
				layout.setOnClickListener(null);
			}
		});
	}
	
	/**
	 * Gives free seats their normal look and click action again.
	 */
	private void restoreNormalButtons(){
		for(Button seat:seats){
			int side;
			if(isTablet)
				side = (int) (LATO_NEW_PLAYER_XLARGE*density +0.5f);
			else
				side = (int) (LATO_NEW_PLAYER*density +0.5f);
			if(seat.getWidth()==side){
				seat.setBackgroundResource(R.drawable.newplayer_selector);
				seat.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						newPlayerActionPerformed(view);
					}
				});
			}
		}
	}

	private void requestLocation() {
		new LocationFinder(this);
	}
	
	/**
	 * Names the table after the found locality plus the current time. It falls back to the table
	 * string plus the time when there is no location, no address, or a geocoder IOException.
	 */
	protected void notifyLocationCompleted(Location location) {
			isLocationCompleted = true;
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yy HH:mm");
			String data = formatter.format(new Date());
			
			if(location == null){
				String nomeTavolo = getResources().getString(R.string.table)+" "+data;
				tavolo.setNome(nomeTavolo);
			}else{			
				Geocoder geo = new Geocoder(this);
				try {
					List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if(addresses.size()>0){
						Address address = addresses.get(0);
						String nomeTavolo = address.getLocality()+", "+data;
						tavolo.setNome(nomeTavolo);			
					}else{
						String nomeTavolo = getResources().getString(R.string.table)+" "+data;
						tavolo.setNome(nomeTavolo);
					}
				} catch (IOException e) {
					String nomeTavolo = getResources().getString(R.string.table)+" "+data;
					tavolo.setNome(nomeTavolo);
				}
			}	
			
			// Posted to the UI thread because it touches views. It then copies the name to each
			// seated player and the notes in the database.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					String nomeTav = tavolo.getNome();
					if(!nomeTav.equals("")){
						TextView tvNome = (TextView) findViewById(R.id.nometavolo);
						tvNome.setText(nomeTav);
						
						dbManager.open();
						for(Giocatore g:tavolo.getGiocatori()){
							if(g!=null){
								g.setUltimoTavolo(nomeTav);
								dbManager.modificaNota(tavolo.getNote());
								dbManager.updatePlayer(g);
							}
						}
						dbManager.close();
					}
				}
			});
		}
	

	/**
	 * Tablets open the notes list screen, others the single notes screen; both return the table as
	 * TABLE_NOTES_INTENT.
	 */
	private void openTableNotes() {
    	Intent intent;
		if(isTablet)
			intent = new Intent(this, NoteListActivity.class);
    	else
    		intent = new Intent(this, TableNotesActivity.class);
    	
		intent.putExtra("tavolo", tavolo);
		startActivityForResult(intent, TABLE_NOTES_INTENT);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the file current if the process is killed while in the
		// background. A table that could not be loaded is not saved over.
		if(tavolo != null)
			saveTable();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Read by the delayed rating task so the dialog is not shown while the activity is
		// stopped.
		isRunning = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		isRunning = false;
	}
	
	/**
	 * Current display width in pixels, for the orientation in use.
	 */
	public int getScreenWidth(){
    	return getWindowManager().getDefaultDisplay().getWidth();
    }
    public int getScreenHeight(){
    	return getWindowManager().getDefaultDisplay().getHeight();
    }
}
