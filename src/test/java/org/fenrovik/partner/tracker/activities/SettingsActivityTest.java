/*
 * Tests three Settings actions: the tutorial video dialog, the logout confirmation, and the paid
 * Hide me option. It also holds helpers that other tests use to open Settings or a screen it
 * starts. Purchases are faked through PaidBilling: without bind() no purchase request reaches the
 * activity, and with it the request is captured and answered by calling onActivityResult with a
 * purchased result. listedInTheWorld checks visibility from a freshly created second user's world
 * stats, so each call adds one more user to the backend.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.PaidBilling;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends JobTest {

	@Test
	public void tutorialVideoShowsAndSkipClosesIt() {
		SettingsActivity settings = openSettings();
		click(settings, "Tutorial video");
		Dialog video = ShadowDialog.getLatestDialog();
		assertTrue(video.isShowing());
		click(video.getWindow().getDecorView(), "Skip");
		assertFalse(video.isShowing());
		// Skipping also stores that the video is not to be shown again.
		assertFalse(Settings.showVideo(app()));
	}

	@Test
	public void logoutYesClearsTheUserTheStoredCredentialsAndThePin() {
		SettingsActivity settings = openSettings();
		Settings.setPin(app(), "1234");
		click(settings, "Logout");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle lets the work started by the positive button finish before the stored state is
		// checked.
		idle();
		assertNull(app().getLoggedUser());
		assertFalse(Settings.isUserLogged(app()));
		// Logout clears the stored password (read back as empty), the logged-in flag, and the PIN
		// set just before.
		assertEquals("", Settings.getUserPass(app()));
		assertFalse(Settings.isPinSet(app()));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void hideMeUnpaidGetsNoBuyIntentAndChangesNothing() {
		SettingsActivity settings = openSettings();
		User me = app().getLoggedUser();
		click(settings, "Hide me");
		// Without PaidBilling.bind no purchase request reaches the activity, so the user stays
		// listed.
		assertNull(shadowOf(settings).getLastIntentSenderRequest());
		assertTrue(listedInTheWorld(me));
	}

	@Test
	public void hideMePaidMakesTheUserPrivateOnTheBackend() {
		PaidBilling paid = PaidBilling.bind();
		SettingsActivity settings = openSettings();
		User me = app().getLoggedUser();
		assertTrue(listedInTheWorld(me));
		click(settings, "Hide me");
		IntentSenderRequest buy = shadowOf(settings).getLastIntentSenderRequest();
		assertEquals(1005, buy.requestCode);
		assertEquals("privacy", paid.bought.get(0));
		// The same request code is handed back with the purchased result, so the activity treats
		// it as the answer to this request.
		shadowOf(settings).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, PaidBilling.purchased());
		idle();
		assertFalse(listedInTheWorld(me));
		assertTrue(Server.login(null, me.name, me.password).user.Private);

		// A second press finds the privacy item already owned and starts no purchase, so bought
		// keeps one entry.
		click(settings, "Hide me");
		assertEquals("You've already bought this.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, paid.bought.size());
	}

	/** A logged-in user's Settings, started as MainActivity's "options" tab when a person picks it. */
	static SettingsActivity openSettings() {
		loggedIn();
		return start(SettingsActivity.class, tab("options"));
	}

	/** The next screen that Settings starts from the given button. */
	static <T extends Activity> T openFromSettings(String button, Class<T> screen) {
		SettingsActivity settings = openSettings();
		click(settings, button);
		// Fails the calling test if the button starts any screen other than the expected class,
		// then builds that screen from the exact intent Settings sent.
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return start(screen, next);
	}

	private static boolean listedInTheWorld(User me) {
		User other = newUser("Brno", "Czechia");
		for (User u : Server.getWorldStats(other, null, null, 0, 0, null).users) {
			// Matches by id, because the listed users are separate objects returned by the server
			// call.
			if (u.id.equals(me.id)) {
				return true;
			}
		}
		return false;
	}
}
