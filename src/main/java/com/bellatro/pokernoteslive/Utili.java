package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;

public class Utili {

	/**
	 * The purchase flag: false in this build. The full version's lists, notes and chart sit behind
	 * it.
	 */
	public static boolean isFullVersion = false;

	private static final String PREMIUM_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.bellatro.pokernoteslive.full";
	private static final String ODDS_URL = "http://www.amazon.com/gp/mas/dl/android?s=poker%20odds%20calculator";
	private static final String PICTURE_FOLDER = "PokerNotesLive";

	public static void launchPremium(Activity activity) {
		apriLink(activity, PREMIUM_URL);
	}

	public static void launchOddsCalculator(Activity activity) {
		apriLink(activity, ODDS_URL);
	}

	private static void apriLink(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Text that Double.parseDouble reads back, without grouping or a needless ".0": 350 gives
	 * "350", 12.5 gives "12.5".
	 */
	public static String formatDouble(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	/**
	 * A new file for the player's photo, in the app's folder on external storage.
	 */
	public static File createPlayerPictureFile(Giocatore player) {
		File dir = new File(Environment.getExternalStorageDirectory(), PICTURE_FOLDER);
		dir.mkdirs();
		return new File(dir, "player_" + player.getID() + "_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * The display density, readable before any activity exists.
	 */
	public static float density() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

}
