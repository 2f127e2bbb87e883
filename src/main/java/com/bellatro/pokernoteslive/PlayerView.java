/*
 * Builds one player's seat marker for the live table in code: a circular photo overlapping the
 * left end of a box that holds the name, a chip count, an icon at the bottom right and a notes dot
 * at the top right. The constructor lays out every view once through init, which ends by calling
 * update. update copies the current Giocatore's chips, notes flag, tag colour, icon, name and
 * picture into those views, and can run again whenever the player changes. The static size getters
 * give the table the same phone or tablet dimensions that init uses.
 */
package com.bellatro.pokernoteslive;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PlayerView extends RelativeLayout {

	private Giocatore player;
	private ImageView iconImage, notesImage;
	private CircleImageView photoImage;
	private RelativeLayout rectLayout;
	private TextView nameText;
	private TextView chipsText;
	private File previousPhotoFile = null;
	/**
	 * Italian symbols make the grouping separator a dot, so 1234567 chips show as 1.234.567.
	 */
	private static DecimalFormat formatter = new DecimalFormat("###,###", new DecimalFormatSymbols(Locale.ITALY));
	/**
	 * Sizes are given in dp and turned into whole pixels by multiplying by density and adding 0.5
	 * before truncating; at density 2, 150 dp gives 300.5 and so 300 px.
	 */
	public final static int WIDTH = (int) (150 * Utili.density() + 0.5f), HEIGHT = (int) (40 * Utili.density() + 0.5f), WIDTH_XLARGE = (int) (215 * Utili.density() + 0.5f),HEIGHT_XLARGE =(int) (59 * Utili.density() + 0.5f);
    public final static int PICTURE_SIZE = (int) (56 * Utili.density() + 0.5f), PICTURE_SIZE_XLARGE = (int) (87 * Utili.density() + 0.5f);
    public final static int BORDER_WIDTH = (int) (1 * Utili.density() + 0.5f), BORDER_WIDTH_XLARGE = (int) (2 * Utili.density() + 0.5f);
    private final static int ICON_VIEW_ID = 500, NAME_VIEW_ID=501, NOTES_ICON_VIEW_ID=502, PHOTO_VIEW_ID =409, RECT_LAYOUT_ID=500;
	/**
	 * Shared by all instances; each constructor call takes the next value into cont, so the first
	 * view gets 1.
	 */
	private static int allCont = 0;
	private int cont = 0;
	private Context context;
	private boolean isTablet;

	public PlayerView(Giocatore player, Context context) {
		super(context);
		init(player, context);
		cont = ++allCont;
	}

	private void init(Giocatore player, Context context) {

		// The tablet check is read once here, so every size chosen in init follows the device type
		// at construction time.
		isTablet = LiveTableActivity.isTablet();
		this.context = context;
		this.player = player;
		float density = Utili.density();
		Resources res = context.getResources();

		// RECTANGLE
		rectLayout = new RelativeLayout(context);
		rectLayout.setId(RECT_LAYOUT_ID);
		// The box is only the rect height, which is less than the photo size, and is centred
		// vertically, so the taller photo sticks out above and below it.
		RelativeLayout.LayoutParams rectParam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getRectFixedHeight());
		rectParam.addRule(RelativeLayout.CENTER_VERTICAL);
		// Starting the box at 70% of the photo width leaves the right part of the photo lying over
		// the box; with a 112 px photo the margin is 78 px.
		rectParam.leftMargin = (int) (getPhotoFixedSize() * 0.7f);
		this.addView(rectLayout, rectParam);
		
		
		
		// CIRCLE
		
		RelativeLayout.LayoutParams circleParam = new RelativeLayout.LayoutParams(getPhotoFixedSize(), getPhotoFixedSize());
		photoImage = new CircleImageView(context);
		photoImage.setBorderWidth(isTablet ? BORDER_WIDTH_XLARGE : BORDER_WIDTH);
		photoImage.setBorderColor(ContextCompat.getColor(context, R.color.playerPhotoBorder));
		photoImage.setId(PHOTO_VIEW_ID );
		// Added after the box, so it draws on top of the part of the box it overlaps.
		this.addView(photoImage, circleParam);
		
		

		// ICON
		int iconPadding = (int) (density * (isTablet ? 4 : 2) + 0.5f);
		// The icon side is a third of the photo size, truncated: 112 px gives 36 px.
		int iconDim = (int) (PlayerView.getFixedHeight() * 0.33f);
		iconImage = new ImageView(context);
		iconImage.setContentDescription(res.getString(R.string.tableicondesc));
		iconImage.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
		iconImage.setId(ICON_VIEW_ID);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconDim, iconDim);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rectLayout.addView(iconImage, iconParams);

		// NAME
		nameText = new TextView(context);
		nameText.setEllipsize(TextUtils.TruncateAt.END);
		nameText.setSingleLine();
		nameText.setTextColor(ContextCompat.getColor(context, R.color.playerName));
		nameText.setTextAppearance(context, android.R.attr.textAppearanceSmall);

		nameText.setTypeface(null, Typeface.BOLD);
		nameText.setId(NAME_VIEW_ID);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 7 : 5);

		RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	 	nameParams.leftMargin = (int) (density * (isTablet ? 30 : 20) + 0.5f);
		nameParams.rightMargin = (int) (density * (isTablet ? 14 : 7) + 0.5f);
		nameParams.topMargin = (int) (density * (isTablet ? 4 : 0) + 0.5f);
		rectLayout.addView(nameText, nameParams);

		
		// NOTES IMAGE
		
		notesImage = new ImageView(context);
		notesImage.setImageResource(R.drawable.note_presenti);
		// Hidden until update finds that the player has notes.
		notesImage.setVisibility(View.GONE);
		notesImage.setPadding(0, 0, iconPadding, iconPadding);
		notesImage.setId(NOTES_ICON_VIEW_ID);
		int noteImageDim = (int)(PlayerView.getFixedHeight() * 0.25f);
		RelativeLayout.LayoutParams noteImageParams = new RelativeLayout.LayoutParams(noteImageDim, noteImageDim);
		noteImageParams.rightMargin = (int) (density * (isTablet ? 0 : 1)+ 0.5f);
		noteImageParams.topMargin = (int)(density * 2+ 0.5f);
		noteImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		noteImageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rectLayout.addView(notesImage, noteImageParams);

		
		
		// CHIPS
		chipsText = new TextView(context);
		chipsText.setEllipsize(TextUtils.TruncateAt.END);
		chipsText.setSingleLine();
		chipsText.setTextAppearance(context, android.R.style.TextAppearance_Small);
		chipsText.setTextColor(Color.BLACK);
		chipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isTablet ? 6 : 4);
		RelativeLayout.LayoutParams chipsParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// Chips sit under the name, start at its left edge and stop before the notes dot.
		chipsParams.addRule(RelativeLayout.BELOW, NAME_VIEW_ID);
		chipsParams.addRule(RelativeLayout.ALIGN_LEFT, NAME_VIEW_ID);
		chipsParams.addRule(RelativeLayout.LEFT_OF, NOTES_ICON_VIEW_ID);
		chipsParams.setMargins((int) (density * (isTablet ? 7 : 5) + 0.5f), (int) (density * 3 + 0.5f), 0, 0);
		rectLayout.addView(chipsText, chipsParams);
		
		

		// Fills the new views from the player straight away, so the marker never appears empty.
		update();

	}

	/**
	 * Reads the player every time it runs, so it must be called after any change to the Giocatore,
	 * or after setPlayer, to refresh the chips, notes dot, colour, icon, name and photo.
	 */
	public void update() {

		Icona icon = player.getIcona();
		// Zero chips show an empty field rather than 0.
		int chips = player.getChips();

		// CHIPS
		if (chips != 0)
			chipsText.setText(formatter.format(chips));
		else
			chipsText.setText(null);

		// PALLINO
		if (player.hasNotes()) {
			// GONE rather than INVISIBLE removes the dot from the layout when there are no notes.
			notesImage.setVisibility(View.VISIBLE);
		} else {
			notesImage.setVisibility(View.GONE);
		}

		// COLORE
		Tag tag = player.getTag();
		// The no-tag constant is checked first because its RGB string is null, and a switch on a
		// null String throws; equals here is Tag's own overload comparing colour number and name.
		if (!tag.equals(Tag.NESSUNA_TAG)) {
			String color = player.getTag().getRGB();
			// Each known RGB string picks a matching box background; any other string falls back
			// to the default box.
			switch (color) {
			case "#00FF00":
				rectLayout.setBackgroundResource(R.drawable.casella_green);
				break;
			case "#FF0000":
				rectLayout.setBackgroundResource(R.drawable.casella_red);
				break;
			case "#0000FF":
				rectLayout.setBackgroundResource(R.drawable.casella_blue);
				break;
			case "#FF8800":
				rectLayout.setBackgroundResource(R.drawable.casella_orange);
				break;
			case "#663300":
				rectLayout.setBackgroundResource(R.drawable.casella_brown);
				break;
			case "#33CCFF":
				rectLayout.setBackgroundResource(R.drawable.casella_lightblue);
				break;
			case "#5200A3":
				rectLayout.setBackgroundResource(R.drawable.casella_purple);
				break;
			default:
				rectLayout.setBackgroundResource(R.drawable.casella_default);
				break;
			}
		} else {
			rectLayout.setBackgroundResource(R.drawable.casella_default);
		}

		// ICON

		if ((icon == null || icon.equals(Icona.ICONE_DEFAULT[0]))) {
			// A missing icon and the first default icon both clear the image with resource 0.
			iconImage.setImageResource(0);
		} else {
			iconImage.setImageResource(icon.getIcona());
		}

		// NAME
		nameText.setText(player.getNome());

		// PICTURE
		File pictureFile= player.getPictureFile();
		// Picasso is only asked to load when a different File object arrives; the same instance is
		// not reloaded while it is shown.
		if (pictureFile != null && pictureFile.exists()){			if (pictureFile != previousPhotoFile){
				previousPhotoFile = pictureFile;
			Picasso.with(context).load(pictureFile).noFade().into(photoImage);
			}
		}else{
			// A missing or deleted file shows the placeholder and forgets the remembered file, so
			// the next existing file is loaded even if it is the same object as before.
			photoImage.setImageResource(R.drawable.no_pic);
			previousPhotoFile = null;
		}

	}

	/**
	 * Only taps on the box reach this listener; taps on the photo go to the photo listener, while
	 * long presses on either go to one shared listener.
	 */
	public void setPlayerClickListener(OnClickListener listener) {
		rectLayout.setOnClickListener(listener);
	}

	public void setPhotoClickListener(OnClickListener listener) {
		photoImage.setOnClickListener(listener);
	}

	public void setLongClickListener(OnLongClickListener listener) {
		rectLayout.setOnLongClickListener(listener);
		photoImage.setOnLongClickListener(listener);
	}

	/**
	 * Only swaps the reference; the views keep the old player's data until update is called.
	 */
	public void setPlayer(Giocatore g) {
		player = g;
	}

	public Giocatore getPlayer() {
		return player;
	}

	/**
	 * Widens the box for some table sizes; the compound multiply truncates back to int, so a 300
	 * px box becomes 336 for size 6 and 330 for size 8, and sizes without a case keep 300.
	 */
	public static int getFixedWidth(int size) {
		int width = LiveTableActivity.isTablet() ? WIDTH_XLARGE : WIDTH;
		switch (size) {
		case 6:
			width *= 1.12f;
			break;
		case 8:
			width *= 1.1f;
			break;
		case 9:
			width *= 1.05f;
			break;
		default:
			break;
		}
		return width;
	}

	/**
	 * Returns the photo size, the same value as getPhotoFixedSize; init uses it to size the icon
	 * and the notes dot.
	 */
	public static int getFixedHeight() {
		return LiveTableActivity.isTablet() ? PICTURE_SIZE_XLARGE : PICTURE_SIZE;
	}
	
	/**
	 * Height of the box, which is smaller than the photo that overlaps it.
	 */
	public static int getRectFixedHeight() {
		return LiveTableActivity.isTablet() ? HEIGHT_XLARGE : HEIGHT;
	}
	
	public static int getPhotoFixedSize() {
		return LiveTableActivity.isTablet() ? PICTURE_SIZE_XLARGE : PICTURE_SIZE;
	}
}
