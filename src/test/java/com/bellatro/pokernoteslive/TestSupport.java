package com.bellatro.pokernoteslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's tests. Drives the app as a user would: taps, popup items, dialogs, and the
 * activities that a tap starts, with their results handed back. The app keeps some state in
 * static fields, which live on from one test to the next, so each test starts them afresh.
 */
public abstract class TestSupport {

	@Before
	public void resetStatics() {
		Utili.isFullVersion = false;
		Tag.setTags(null);
		TableActivity.setPlayers(null);
		LiveTableActivity.setTemaSelezionato(TableActivity.BLUE_THEME);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A copy made through a Parcel, as a device hands an intent and its extras over. */
	public static Intent copy(Intent intent) {
		if (intent == null)
			return null;
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, copy(intent)).setup().visible().get();
		idle();
		return activity;
	}

	public static LiveTableActivity home() {
		return launch(LiveTableActivity.class, new Intent(RuntimeEnvironment.getApplication(), LiveTableActivity.class));
	}

	/** Taps a view and lets the main thread run what the tap posted. */
	public static void tap(View v) {
		assertNotNull(v);
		v.performClick();
		idle();
	}

	public static void longPress(View v) {
		v.performLongClick();
		idle();
	}

	/** Opens the activity that from just started, checking its class. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return launch(cls, next);
	}

	/** Opens the activity that from started for a result; returns the request and the activity. */
	public static <T extends Activity> Started<T> followForResult(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing was started", next);
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return new Started<>(next.intent, launch(cls, next.intent));
	}

	public static class Started<T extends Activity> {
		public final Intent request;
		public final T activity;

		Started(Intent request, T activity) {
			this.request = request;
			this.activity = activity;
		}

		/** Hands the finished activity's result back to the one that asked for it. */
		public void returnTo(Activity caller) {
			shadowOf(caller).receiveResult(request, shadowOf(activity).getResultCode(), copy(shadowOf(activity).getResultIntent()));
			idle();
		}
	}

	/** Taps the item with this title in the popup that was shown last. */
	public static void popupItem(String title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no popup", popup);
		tap(findText(popup.getContentView(), title));
	}

	public static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		return d;
	}

	public static void dialogButton(int which) {
		tap(dialog().getButton(which));
	}

	public static void dialogItem(int pos) {
		shadowOf(dialog()).clickOnItem(pos);
		idle();
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	public static TextView findText(View root, String text) {
		for (TextView tv : texts(root))
			if (tv.getText().toString().equals(text))
				return tv;
		return null;
	}

	/** Every TextView under root, in drawing order. */
	public static List<TextView> texts(View root) {
		List<TextView> found = new ArrayList<>();
		collect(root, found);
		return found;
	}

	private static void collect(View v, List<TextView> found) {
		if (v instanceof TextView)
			found.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), found);
	}
}
