/*
 * Opens the Facebook settings screen from the settings list, using SettingsActivityTest's helper.
 * It checks that pressing the login button gives no access token, starts no activity, and leaves
 * the screen open and the app's logged user unchanged.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.AccessToken;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;

public class FbSettingsActivityTest extends JobTest {

	@Test
	public void facebookSettingsShowTheLoginButtonAndNobodyCanSignIn() {
		FbSettingsActivity fb = SettingsActivityTest.openFromSettings("Facebook", FbSettingsActivity.class);
		User me = app().getLoggedUser();
		click(fb, "Log in with Facebook");
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(shadowOf(fb).getNextStartedActivity());
		assertFalse(fb.isFinishing());
		assertEquals(me, app().getLoggedUser());
	}
}
