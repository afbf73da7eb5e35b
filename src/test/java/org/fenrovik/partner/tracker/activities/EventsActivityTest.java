/*
 * Builds a user with dated events directly through Server, logs that user in, and checks the
 * events grid. It checks the count line, the add tile at position 0, newest-first order, and one
 * more page loaded once the last cell is selected. A second test opens the grid in pick mode from
 * PartnerEditActivity and checks that a tap returns the tapped event.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Date;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;

public class EventsActivityTest extends JobTest {

	private static final long DAY = 24L * 3600 * 1000;

	/** A user with the given number of events, a day apart, logged in after they were made. */
	private static Event[] userWithEvents(int n) {
		User u = newUser("Brno", "Czechia");
		Event[] made = new Event[n];
		for (int i = 0; i < n; i++) {
			Event e = new Event();
			// The int i is promoted to long, so event i is dated i days after the base time and a
			// higher index means a newer event.
			e.date = new Date(1500000000000L + i * DAY);
			e.description = "event " + i;
			made[i] = Server.updateEvent(u, e).event;
		}
		// Logs in only after the events exist, with Server.login's user handed to the application.
		app().setUser(Server.login(null, u.name, u.password).user);
		return made;
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.grid_view);
	}

	@Test
	public void eventsTabShowsAddTileThenEventsNewestFirstAndLoadsTheNextPageAtTheLastCell() {
		Event[] made = userWithEvents(12);
		EventsActivity events = start(EventsActivity.class, tab("events"));

		assertEquals("12 events ", ((TextView) events.findViewById(R.id.top_text)).getText().toString());
		GridView grid = grid(events);
		assertNull(grid.getItemAtPosition(0));
		// Eleven cells are the add tile plus a first page of 10, so 10 of the 12 events are
		// loaded.
		assertEquals(11, grid.getCount());
		assertEquals(made[11], grid.getItemAtPosition(1));
		// Newest first: cell 1 holds made[11] and cell 10 holds made[2], the tenth newest.
		assertEquals(made[2], grid.getItemAtPosition(10));

		// Selecting the last cell loads the next page, which brings made[1] and made[0] and makes
		// 13 cells.
		grid.setSelection(10);
		idle();
		assertEquals(13, grid.getCount());
		assertEquals(made[0], grid.getItemAtPosition(12));
	}

	@Test
	public void pickModeFromPartnerEditReturnsTheTappedEvent() {
		Event[] made = userWithEvents(2);
		Intent add = new Intent(app(), PartnerEditActivity.class).putExtra("addPartner", true);
		PartnerEditActivity partnerEdit = start(PartnerEditActivity.class, add);
		click(partnerEdit, "Add event");
		Intent pick = shadowOf(partnerEdit).getNextStartedActivityForResult().intent;
		EventsActivity events = start(EventsActivity.class, pick);

		GridView grid = grid(events);
		// With two events, cell 2 holds the older one, made[0].
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(events).getResultCode());
		// The pick returns RESULT_OK with the tapped event in the "event" extra.
		assertEquals(made[0], shadowOf(events).getResultIntent().getSerializableExtra("event"));
	}
}
