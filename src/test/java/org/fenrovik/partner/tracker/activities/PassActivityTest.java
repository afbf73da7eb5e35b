/*
 * Drives the password-change screen reached from Settings through each rejected input and then a
 * valid change, checking the latest toast after every attempt. change() fills the three fields and
 * presses the button, so every attempt reuses the same open screen, and only the valid one
 * finishes it. The backend is then asked directly to log in with the new and the old password, and
 * both the app's user and the saved settings must hold the new password.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.Settings;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PassActivityTest extends JobTest {

	@Test
	public void changePasswordChecksTheFieldsThenChangesItOnTheBackend() {
		PassActivity pass = SettingsActivityTest.openFromSettings("Change password", PassActivity.class);
		String name = app().getLoggedUser().name;
		// The test treats secret as the current password, so here only the empty new fields are
		// wrong; each rejected attempt must leave the screen open for the next one.
		change(pass, "secret", "", "");
		assertEquals("Fill in all passwords.", ShadowToast.getTextOfLatestToast());
		change(pass, "wrong", "new1", "new1");
		assertEquals("Old password is incorrect", ShadowToast.getTextOfLatestToast());
		change(pass, "secret", "new1", "new2");
		assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
		assertFalse(pass.isFinishing());

		change(pass, "secret", "new1", "new1");
		assertEquals("Password has been changed", ShadowToast.getTextOfLatestToast());
		assertTrue(pass.isFinishing());
		// acknowledge is read as 1 for a login the backend accepts and 0 for one it refuses, so
		// the new password works and the old one no longer does.
		assertEquals(1, Server.login(null, name, "new1").acknowledge.intValue());
		assertEquals(0, Server.login(null, name, "secret").acknowledge.intValue());
		assertEquals("new1", app().getLoggedUser().password);
		assertEquals("new1", Settings.getUserPass(app()));
	}

	private static void change(PassActivity pass, String old, String new1, String new2) {
		TextView oldField = pass.findViewById(R.id.textOld);
		oldField.setText(old);
		((TextView) pass.findViewById(R.id.text1)).setText(new1);
		((TextView) pass.findViewById(R.id.text2)).setText(new2);
		// The button is searched for inside the old field's parent, so it has to sit in the same
		// layout as the fields.
		click((View) oldField.getParent(), "Change password");
	}
}
