/*
 * Checks the login and PIN state that Settings keeps on Robolectric's application context, and
 * that MyApplication.setUser(null) clears both of them at once. Each test opens by asserting that
 * no user is logged in and no PIN is set. Those checks depend on Robolectric giving every test a
 * fresh application with empty stored settings.
 */
package org.fenrovik.partner.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The third test casts this to MyApplication, so the application class that Robolectric runs
	 * under must be that class.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aStoredUserIsLoggedUntilANullUserLogsOut() {
		assertFalse(Settings.isUserLogged(context));
		Settings.setLoggedUser(context, user());
		assertTrue(Settings.isUserLogged(context));
		assertEquals("ann", Settings.getUserName(context));
		assertEquals("pw", Settings.getUserPass(context));

		// Logging out is done by storing a null user. After that, the stored password reads back
		// as an empty string rather than null.
		Settings.setLoggedUser(context, null);
		assertFalse(Settings.isUserLogged(context));
		assertEquals("", Settings.getUserPass(context));
	}

	@Test
	public void anEmptyPinIsUnset() {
		assertFalse(Settings.isPinSet(context));
		Settings.setPin(context, "1234");
		assertTrue(Settings.isPinSet(context));
		// An empty string counts as no PIN, so setting "" is how the PIN gets cleared.
		Settings.setPin(context, "");
		assertFalse(Settings.isPinSet(context));
	}

	@Test
	public void settingNoUserInTheApplicationAlsoClearsThePinAndAuth() {
		MyApplication app = (MyApplication) context;
		app.setUser(user());
		Settings.setPin(context, "1234");
		assertTrue(app.auth);
		assertTrue(Settings.isUserLogged(context));

		// A PIN is still set at this point. This one call must drop the auth flag, the in-memory
		// user, the stored user and the PIN.
		app.setUser(null);
		assertFalse(app.auth);
		assertNull(app.getLoggedUser());
		assertFalse(Settings.isUserLogged(context));
		assertFalse(Settings.isPinSet(context));
	}

	/**
	 * Builds an unsaved user with only a name and a password, the two fields the first test reads
	 * back.
	 */
	private static User user() {
		User u = new User();
		u.name = "ann";
		u.password = "pw";
		return u;
	}
}
