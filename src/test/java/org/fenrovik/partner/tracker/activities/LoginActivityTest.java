/*
 * Walks the login screen through its start cases: the first start with its video dialog, a start
 * with no stored user, one with stored credentials, one that also has a PIN, and a switch to
 * another user. Stored state is set through loggedIn and Settings before the screen starts. In
 * every case but the first, the screen that matters is the second instance from laterStart,
 * because only the first start shows the video. Each case ends by checking the next activity
 * started, which is MainActivity after a successful login and nothing otherwise.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends JobTest {

	@Test
	public void firstStartShowsTheVideoThenTheLoginFormRefusingAnEmptyId() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Dialog video = ShadowDialog.getLatestDialog();
		assertTrue(video.isShowing());
		// Skipping the video both closes the dialog and reveals the id field.
		video.findViewById(R.id.skip).performClick();
		assertFalse(video.isShowing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.text1).getVisibility());

		click(login, "Log in");
		assertEquals("Enter your id", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondStartShowsNoVideoAndLogsInWithIdAndPassword() {
		User u = newUser("Brno", "Czechia");
		LoginActivity login = laterStart();
		// Only the discarded first start showed a dialog; the second start adds none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.text1, u.name);
		click(login, "Log in");
		assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());
		type(login, R.id.text2, "wrong");
		click(login, "Log in");
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		// The assertions rely on newUser giving its user the password "secret".
		type(login, R.id.text2, "secret");
		click(login, "Log in");
		assertMainStarted(login);
		assertEquals(u.id, app().getLoggedUser().id);
		assertEquals(u.name, Settings.getUserName(app()));
		assertEquals("secret", Settings.getUserPass(app()));
	}

	@Test
	public void laterStartLogsInWithTheStoredCredentials() {
		User u = loggedIn();
		LoginActivity login = laterStart();
		assertEquals(View.GONE, login.findViewById(R.id.pin_layout).getVisibility());
		assertMainStarted(login);
		assertEquals(u.id, app().getLoggedUser().id);
	}

	@Test
	public void laterStartWithAPinLogsInOnlyAfterTheRightPin() {
		User u = loggedIn();
		Settings.setPin(app(), "1234");
		LoginActivity login = laterStart();
		assertEquals(View.VISIBLE, login.findViewById(R.id.pin_layout).getVisibility());
		assertNull(shadowOf(login).getNextStartedActivity());

		EditText pin = login.findViewById(R.id.text_pin);
		pin.setText("4321");
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The PIN check completes through queued work, so the toast and any started activity
		// appear only after idle.
		idle();
		assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
		// A wrong PIN also clears the field for the next try.
		assertEquals("", pin.getText().toString());
		assertNull(shadowOf(login).getNextStartedActivity());

		pin.setText("1234");
		pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertMainStarted(login);
		assertEquals(u.id, app().getLoggedUser().id);
	}

	@Test
	public void logInAsDifferentUserClearsTheUserAndThePinPrompt() {
		loggedIn();
		Settings.setPin(app(), "1234");
		LoginActivity login = laterStart();
		click(login, "Log in as different user");
		// Switching user forgets the logged user and the PIN together, so the form shows no PIN
		// row and nothing starts.
		assertNull(app().getLoggedUser());
		assertFalse(Settings.isPinSet(app()));
		assertEquals(View.GONE, login.findViewById(R.id.pin_layout).getVisibility());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** A start after the first one, whose tutorial video has been shown. */
	static LoginActivity laterStart() {
		// This first instance is thrown away; starting it once is what lets the returned second
		// instance skip the video.
		start(LoginActivity.class);
		return start(LoginActivity.class);
	}

	private static void type(LoginActivity login, int id, String text) {
		((TextView) login.findViewById(id)).setText(text);
	}

	private static void assertMainStarted(LoginActivity login) {
		// Pops the next started intent, so each call checks a different start.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
