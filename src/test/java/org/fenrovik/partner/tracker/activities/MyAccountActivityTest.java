/*
 * Edits the signed-in user's account screen and then checks both the server's copy and the app's
 * copy of the user. The first test reads the stored values back through a fresh server login. The
 * second points the update address at a broken one to show that a failed save changes nothing. A
 * new place is picked through LocationActivity, whose result is handed back by hand.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.fenrovik.partner.tracker.BL;
import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyAccountActivityTest extends JobTest {

	@Test
	public void emailGenderAndPlaceAreSavedToTheBackendAndAnEmptyEmailIsRefused() {
		MyAccountActivity account = SettingsActivityTest.openFromSettings("My account", MyAccountActivity.class);
		User me = app().getLoggedUser();
		// Prefixing the current address makes a value that is sure to differ from it.
		String newEmail = "new" + me.email;
		TextView email = account.findViewById(R.id.text1);
		assertEquals(me.email, email.getText().toString());
		email.setText("");
		click(account, "Save changes");
		assertEquals("Enter your e-mail", ShadowToast.getTextOfLatestToast());
		assertFalse(account.isFinishing());

		email.setText(newEmail);
		account.findViewById(R.id.btnFemale).performClick();
		// Tapping the place field asks LocationActivity for a result instead of taking typed text.
		account.findViewById(R.id.text3).performClick();
		Intent pick = shadowOf(account).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(account).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("city", "Vienna").putExtra("country", "Austria"));
		click(account, "Save changes");
		assertTrue(account.isFinishing());

		// A fresh login reads the user as the server now stores it, not the app's cached copy.
		User stored = Server.login(null, me.name, me.password).user;
		assertEquals(newEmail, stored.email);
		assertEquals("F", stored.Gender);
		assertEquals("Vienna", stored.city);
		assertEquals("Austria", stored.country);
		assertEquals("Vienna", app().getLoggedUser().city);
		assertEquals("F", app().getLoggedUser().Gender);
	}

	@Test
	public void aFailedSaveKeepsTheScreenAndTheUserAndClosingUnsavedKeepsTheGender() {
		MyAccountActivity account = SettingsActivityTest.openFromSettings("My account", MyAccountActivity.class);
		User me = app().getLoggedUser();
		String email = me.email;
		((TextView) account.findViewById(R.id.text1)).setText("new" + email);
		String url = BL.UPDATE_USER;
		// BL.UPDATE_USER is a static field that every test shares, so the finally block puts the
		// real address back even if the click throws.
		BL.UPDATE_USER = broken(url);
		try {
			click(account, "Save changes");
		} finally {
			BL.UPDATE_USER = url;
		}
		assertEquals(account.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(account.isFinishing());
		assertEquals(email, app().getLoggedUser().email);

		account.findViewById(R.id.btnFemale).performClick();
		// Back with an unsaved gender change asks for confirmation; the positive button leaves
		// without saving, so the user keeps the gender "M".
		account.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(account.isFinishing());
		assertEquals("M", app().getLoggedUser().Gender);
	}
}
