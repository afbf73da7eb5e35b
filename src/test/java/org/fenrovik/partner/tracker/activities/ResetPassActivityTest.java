/*
 * Checks the forgotten-password screen opened from the login screen with an empty address, an
 * address no user has, and a known user's address. The first two cases share one screen, while the
 * last opens a fresh one from the same login activity through open(). Whether the password was
 * replaced is judged by logging in to the backend with the old password.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ResetPassActivityTest extends JobTest {

	@Test
	public void resetByEmailShowsTheServersMessageAndTheOldPasswordNoLongerWorks() {
		User u = newUser("Brno", "Czechia");
		Activity login = LoginActivityTest.laterStart();

		ResetPassActivity reset = open(login);
		click(reset, "Reset password");
		assertEquals("Enter email adress.", ShadowToast.getTextOfLatestToast());
		assertFalse(reset.isFinishing());
		((TextView) reset.findViewById(R.id.email)).setText("nobody@mail.example");
		click(reset, "Reset password");
		assertEquals("No user has the e-mail nobody@mail.example", ShadowToast.getTextOfLatestToast());
		// A failed lookup must leave the old password working; the test treats secret as the
		// password newUser gives.
		assertEquals(1, Server.login(null, u.name, "secret").acknowledge.intValue());

		reset = open(login);
		((TextView) reset.findViewById(R.id.email)).setText(u.email);
		click(reset, "Reset password");
		assertEquals("A new password was sent to " + u.email, ShadowToast.getTextOfLatestToast());
		// Only a successful reset finishes the screen, unlike the empty case above.
		assertTrue(reset.isFinishing());
		// The old password is now refused, so the backend replaced it.
		assertEquals(0, Server.login(null, u.name, "secret").acknowledge.intValue());
	}

	private static ResetPassActivity open(Activity login) {
		click(login, "Forgot password");
		return start(ResetPassActivity.class, shadowOf(login).getNextStartedActivity());
	}
}
