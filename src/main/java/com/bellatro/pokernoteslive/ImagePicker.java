package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Builds the chooser that takes a player's photo from the gallery or the camera, and reads the
 * picked image back from the result.
 */
public class ImagePicker {

	private static final String CAMERA_FILE = "camera.jpg";

	public static Intent getPickImageIntent(Context context, Giocatore player) {
		Intent galleria = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile(context)));
		Intent chooser = Intent.createChooser(galleria, player.getNome());
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		return chooser;
	}

	/**
	 * The gallery returns the image's Uri; the camera returns none and has written its file.
	 */
	public static Uri getUriFromResult(Context context, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
			return data.getData();
		return Uri.fromFile(getCameraFile(context));
	}

	private static File getCameraFile(Context context) {
		return new File(context.getExternalCacheDir(), CAMERA_FILE);
	}

}
