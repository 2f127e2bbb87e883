/*
 * Shows one player's picture and lets the user delete it or replace it, returning the updated
 * Giocatore to the caller under PLAYER_EXTRA. The player arrives as a serialized extra and its
 * picture file path is decoded into the ImageView. Replacing takes two results: the image picker's
 * result starts a crop into the player's picture file, and the crop's result updates the path,
 * redraws and saves the player through DBManager. Deleting asks for confirmation, clears the
 * player's picture, removes the file, saves, and finishes with the player as result.
 */
package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;

import java.io.File;

public class PictureActivity extends Activity {
	
	
	
	public static final String TAG = "PictureActivity"; 
	
	public static final String FILE_EXTRA = "picture_file";
	public static final String PLAYER_EXTRA = "player";
	
	private ImageView photoImage;

	private String pictureFilePath;
	
	private Giocatore player;
	
	private static final int PLAYER_TAKE_PICTURE_INTENT = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_activity);
		
		Bundle b = getIntent().getExtras();
		// The intent must carry PLAYER_EXTRA with a player whose picture file is set, since
		// getAbsolutePath is called on it here.
		player = (Giocatore) b.getSerializable(PLAYER_EXTRA);

		pictureFilePath = player.getPictureFile().getAbsolutePath();
		photoImage = (ImageView) findViewById(R.id.player_image);
		
		showPicture();
		
		ImageButton deleteButton = (ImageButton) findViewById(R.id.delete_picture);
		deleteButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Are you sure?
				new AlertDialog.Builder(PictureActivity.this)
				.setTitle(R.string.delete_picture)
				.setMessage(R.string.delete_picture_msg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletePicture();
						}
				}).setNegativeButton(R.string.no, null).show();
			}
		});
		
		ImageButton changeButton = (ImageButton)findViewById(R.id.change_picture);
		changeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent pickedIntent = ImagePicker.getPickImageIntent(PictureActivity.this, player);
				startActivityForResult(pickedIntent, PLAYER_TAKE_PICTURE_INTENT);
			}
		});
		
		
		// Slide-in animation for entering, none for the outgoing screen.
		overridePendingTransition( R.anim.picture_slide_in , 0 );
	}
	
	@Override
	public void onBackPressed() {
		// Returns the updated player, as deletePicture does.
		Intent resultIntent = new Intent();
		// The caller sees picture changes made here only through this extra, so the player is sent
		// back on back press too.
		resultIntent.putExtra(PLAYER_EXTRA, player);
		setResult(RESULT_OK, resultIntent);
		super.onBackPressed();
	}
	
	
	private void deletePicture() {
		// The path is still held in pictureFilePath, so the file can be removed after the player's
		// reference is cleared; a false result from delete is ignored and the player is saved
		// without a picture.
		player.setPictureFile(null);
		File pictureFile = new File(pictureFilePath);
		pictureFile.delete();
		
		savePlayer();
		setResult(RESULT_OK, new Intent().putExtra(PLAYER_EXTRA, player));
		PictureActivity.this.finish();
	}
	
	private void showPicture() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// decodeFile returns null for a missing or unreadable file, which leaves the ImageView
		// empty.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(pictureFilePath, options);
		photoImage.setImageBitmap(bitmap);
	}
	
	private void savePlayer() {
		// The database is opened and closed around each single update.
		DBManager db = new DBManager(PictureActivity.this);
		db.open();
		db.updatePlayer(player);
		db.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		switch(requestCode) {
		// First step of a replacement: a cancelled pick does nothing, otherwise the chosen image
		// is cropped into a fresh picture file for the player.
		case PLAYER_TAKE_PICTURE_INTENT:
			if (resultCode == RESULT_OK) {
				File pictureFile = Utili.createPlayerPictureFile(player);
				Uri imageUri = ImagePicker.getUriFromResult(this, resultCode, imageReturnedIntent);
				// The crop result comes back under Crop.REQUEST_CROP, handled below.
				Crop.of(imageUri, Uri.fromFile(pictureFile)).start(PictureActivity.this);
			}
			break;
		case Crop.REQUEST_CROP:
			if (resultCode == RESULT_OK) {
				// The cropped file's Uri is read from MediaStore.EXTRA_OUTPUT; if it is absent, or
				// the crop was cancelled, the player stays unchanged.
				Uri imageUri = imageReturnedIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				if (imageUri != null) {
					// Updated before showPicture, which decodes this field, and before any later
					// delete, which removes this file.
					pictureFilePath = imageUri.getPath();
					player.setPictureFile(new File(pictureFilePath));
					showPicture();
					savePlayer();
				}
			}
		}
	}
}
