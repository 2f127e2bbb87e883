/*
 * Launches the app the way a device would and reports what the first screen shows, with no
 * assertions. It reads the launch intent from the package manager, builds that activity with
 * Robolectric, prints the non-empty text of every shown TextView and draws the window into
 * target/start.png. NATIVE graphics mode lets the decor view draw real pixels into the bitmap.
 */
package com.bellatro.pokernoteslive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: launches the manifest's MAIN/LAUNCHER activity, makes it
 * visible, prints the texts on its screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the activity through create, start and resume, and visible attaches its
		// window so the views get a size.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

		System.out.println("Screen of " + launcher.getSimpleName() + ":");
		printTexts(activity.getWindow().getDecorView());

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped with all its children, so only text a user could see is
		// printed.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
