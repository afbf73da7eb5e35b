/*
 * Drives the lock settings screen, the PIN prompt and the screens that call that prompt under
 * Robolectric, checking toasts, stored settings and which activity each screen starts. The first
 * test saves a PIN through the form and then turns it off from a fresh screen, so its second half
 * reads back what its first half stored. The other two tests store a PIN directly through Settings
 * before starting any screen.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Settings;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LockConfigActivityTest extends JobTest {

	@Test
	public void safeLockStoresAGoodPinAndUncheckingTurnsItOff() {
		LockConfigActivity lock = SettingsActivityTest.openFromSettings("Safe lock", LockConfigActivity.class);
		assertFalse(((CheckBox) lock.findViewById(R.id.checkbox)).isChecked());
		click(lock, "Ask for a PIN");
		// These match but have only three digits, so only the length rule can refuse them.
		save(lock, "123", "123");
		assertEquals("PIN must have 4 digits", ShadowToast.getTextOfLatestToast());
		save(lock, "1234", "1243");
		assertEquals("PIN and PIN check do not match", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt may leave a PIN behind.
		assertFalse(Settings.isPinSet(app()));
		save(lock, "1234", "1234");
		assertEquals("1234", Settings.getPin(app()));
		assertTrue(lock.isFinishing());

		// A new instance shows the box ticked, so the screen builds its state from the stored PIN
		// and not from the previous instance.
		lock = start(LockConfigActivity.class);
		assertTrue(((CheckBox) lock.findViewById(R.id.checkbox)).isChecked());
		click(lock, "Ask for a PIN");
		// With the box unticked, Save turns the lock off while the PIN fields are left empty.
		click(lock, "Save");
		assertEquals("Safe lock disabled", ShadowToast.getTextOfLatestToast());
		assertFalse(Settings.isPinSet(app()));
	}

	@Test
	public void thePinIsAskedAgainOnResumeAfterAPause() {
		loggedIn();
		Settings.setPin(app(), "1234");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The first start with a PIN already set asks for nothing; only the later resume does.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertPinAskedAfterAPause(main);

		// The events screen in pick mode, the way the partner editor opens it, must guard its
		// resume too.
		Intent picking = new Intent(app(), EventsActivity.class).putExtra("pick", true);
		assertPinAskedAfterAPause(Robolectric.buildActivity(EventsActivity.class, picking).setup());
	}

	@Test
	public void pinScreenReturnsOkOnlyOnTheRightPin() {
		loggedIn();
		Settings.setPin(app(), "1234");
		PinActivity pin = start(PinActivity.class);
		TextView field = pin.findViewById(R.id.text_pin);
		field.setText("1111");
		// Sends the keyboard's Done action, which is how the PIN is submitted.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
		assertFalse(pin.isFinishing());
		field.setText("1234");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
	}

	private static void save(LockConfigActivity lock, String pin, String again) {
		((TextView) lock.findViewById(R.id.text1)).setText(pin);
		((TextView) lock.findViewById(R.id.text2)).setText(again);
		click(lock, "Save");
	}

	private static void assertPinAskedAfterAPause(ActivityController<? extends Activity> screen) {
		// Runs the work that setup queued first, so the intent read below is the one the resume
		// starts.
		idle();
		screen.pause().resume();
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
	}
}
