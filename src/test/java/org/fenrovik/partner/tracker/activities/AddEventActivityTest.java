/*
 * Drives AddEventActivity as the launcher starts it. The screen always finishes at once and then
 * toasts why it cannot add, starts AddEventService for the logged user, or first asks PinActivity.
 * The started service is then run by hand, with a fake last-known GPS fix and a queued place
 * answer. The added event is read back from Server and from the events tab. The tests cover no
 * stored user, a wrong stored password, correct credentials, and a PIN that must be entered first.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.fenrovik.partner.tracker.AddEventService;
import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.Places;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AddEventActivityTest extends JobTest {

	/** The second launcher entry, as the launcher starts it. */
	private static AddEventActivity launch() {
		// setClass gives the intent a component, since the action and category alone could match
		// more than one launcher activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), AddEventActivity.class);
		return start(AddEventActivity.class, launcher);
	}

	/** The service the screen started, run as the host runs it. */
	private static Intent startedService(User u) {
		// getNextStartedService pops the recorded intent, so each expected start is checked with
		// exactly one call.
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(AddEventService.class.getName(), service.getComponent().getClassName());
		// The user travels in the "user" extra and is compared by name, not by identity.
		assertEquals(u.name, ((User) service.getSerializableExtra("user")).name);
		return service;
	}

	private static void enterPin(PinActivity pin, String digits) {
		EditText field = (EditText) pin.findViewById(R.id.text_pin);
		field.setText(digits);
		// The PIN is submitted through the editor's done action. idle() then runs whatever the
		// screen posted in response.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	@Test
	public void withAUserTheServiceAddsAnEventNowWhereTheDeviceIs() {
		User u = loggedIn();
		AddEventActivity screen = launch();
		assertTrue(screen.isFinishing());
		Intent service = startedService(u);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.2);
		here.setLongitude(16.37);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager now reports this as the last known GPS fix, at 48.2, 16.37.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Queues the place answer for the next lookup: Vienna, Austria, at the same coordinates as
		// the fix.
		Places.answer(Places.place("Main 1", "Vienna", "Austria", 48.2, 16.37));
		// Taken before the service runs. The event's date is then required to be no earlier than
		// one second before this moment.
		long before = System.currentTimeMillis();
		// Builds the service with the intent the screen sent and delivers one start command, with
		// flags 0 and start id 1.
		Robolectric.buildService(AddEventService.class, service).create().startCommand(0, 1);
		idle();

		assertEquals("Event added", ShadowToast.getTextOfLatestToast());
		assertTrue(app().refreshEvents);
		// Reads the first page of up to 10 events, newest first by date, so the one just added is
		// at index 0.
		Event added = Server.getEvents(u, 10, 0, "desc", "Date").events.get(0);
		assertEquals("Vienna", added.city);
		assertEquals("Austria", added.country);
		assertEquals(16.37, added.longitude, 1e-9);
		assertTrue(added.date.getTime() >= before - 1000);
		EventsActivity events = start(EventsActivity.class, tab("events"));
		// The events tab counts the new event. Its label text ends in a space.
		assertEquals("1 event ", ((TextView) events.findViewById(R.id.top_text)).getText().toString());
	}

	@Test
	public void withStoredCredentialsItLogsInFirstRefusingAWrongPasswordAndLoggedOutItSaysSo() {
		// With nothing stored, the screen finishes with a toast and starts no service.
		assertTrue(launch().isFinishing());
		assertEquals("You are logged out.\nCan't add event.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());

		User u = newUser("Brno", "Czechia");
		// The user exists on the server, but the stored password is wrong. Login is tried and
		// refused before any service starts.
		u.password = "wrong";
		Settings.setLoggedUser(app(), u);
		assertTrue(launch().isFinishing());
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());

		u.password = "secret";
		Settings.setLoggedUser(app(), u);
		// With the right password, login succeeds and also sets the application's logged user,
		// which the last assert reads.
		launch();
		startedService(u);
		assertEquals(u.name, app().getLoggedUser().name);
	}

	@Test
	public void withAPinSetItAsksForThePinBeforeLoggingIn() {
		User u = newUser("Brno", "Czechia");
		Settings.setLoggedUser(app(), u);
		Settings.setPin(app(), "1234");
		AddEventActivity backedOut = launch();
		// The PIN request is answered with RESULT_CANCELED, as if the user backed out, and the
		// screen then finishes without adding anything.
		shadowOf(backedOut).receiveResult(shadowOf(backedOut).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(backedOut.isFinishing());
		AddEventActivity screen = launch();
		// While the PIN is still pending on the second launch, no service has been started yet.
		assertNull(shadowOf(app()).getNextStartedService());
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		PinActivity pin = start(PinActivity.class, asked);

		// A wrong three-digit PIN only toasts, so the same PIN screen takes the next try.
		enterPin(pin, "123");
		assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
		enterPin(pin, "1234");
		// The PIN screen's result is handed back by hand. Only after this does the waiting screen
		// log in and start the service.
		shadowOf(screen).receiveResult(asked, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		idle();
		startedService(u);
	}
}
