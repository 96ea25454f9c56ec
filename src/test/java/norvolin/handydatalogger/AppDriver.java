/*
 * Static helpers that let tests start MainActivity, tap views, work the newest dialog and follow
 * on to the next started activity. Each action ends with idle, so any work posted to the main
 * looper has run before a test asserts.
 */
package norvolin.handydatalogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app for the tests as a user does: buttons, dialogs and the activities that they start.
 */
class AppDriver {
	/**
	 * Taken once when the class loads and shared by all tests, so YEAR and MONTH match the clock
	 * set in startMain. MONTH is 1-based.
	 */
	static final Calendar NOW = Calendar.getInstance();
	static final int YEAR = NOW.get(Calendar.YEAR), MONTH = NOW.get(Calendar.MONTH) + 1;

	static MainActivity startMain() {
		// The device clock, which android.text.format.Time reads, shows the same day as java.util.Calendar
		SystemClock.setCurrentTimeMillis(NOW.getTimeInMillis());
		// setup runs the activity through its start-up lifecycle.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static AlertDialog dialog() {
		// Every dialog helper below acts on this newest dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static EditText field(int id) {
		return (EditText) dialog().findViewById(id);
	}

	static void type(int id, String text) {
		field(id).setText(text);
	}

	/**
	 * The spinner is zero-based, so month 3 selects index 2.
	 */
	static void month(int month) {
		((Spinner) dialog().findViewById(R.id.spinnerMonth)).setSelection(month - 1);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static <T extends Activity> T next(Activity from, Class<T> target) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test when the started activity is not the expected class. Building the
		// activity from the intent keeps the intent's extras.
		assertEquals(target.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(target, intent).setup().get();
		idle();
		return activity;
	}
}
