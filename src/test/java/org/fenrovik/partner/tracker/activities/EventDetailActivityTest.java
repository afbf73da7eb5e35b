/*
 * Opens EventDetailActivity by a tap in the events grid, by an event row on a partner's detail
 * screen, and by an unknown id. It checks the shown date, place and description, and that there is
 * one row per partner. Tapping a partner row opens PartnerDetailActivity and tapping the place
 * opens LocationActivity. An event without a place opens no map.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;

public class EventDetailActivityTest extends JobTest {

	/**
	 * Saves a partner through Server and returns the stored copy, whose id is later matched
	 * against the opened intent.
	 */
	private static Partner partner(User u, String name) {
		Partner p = new Partner();
		p.name = name;
		p.telephone = "123";
		return Server.updatePartner(u, p).partner;
	}

	/**
	 * Saves an event dated 1600000000000 ms. A null city leaves every place field unset, which the
	 * second test needs for "Locality not set".
	 */
	private static Event event(User u, String city, Partner... with) {
		Event e = new Event();
		e.date = new Date(1600000000000L);
		e.description = "a walk";
		if (city != null) {
			e.city = city;
			e.country = "Austria";
			e.latitude = 48.2;
			e.longitude = 16.37;
		}
		for (Partner p : with) {
			e.partners.add(p);
		}
		return Server.updateEvent(u, e).event;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void gridTapShowsTheEventWithPartnerRowsAndItsPlaceOnTheMap() {
		User u = loggedIn();
		Partner anna = partner(u, "Anna"), eva = partner(u, "Eva");
		Event e = event(u, "Vienna", anna, eva);
		EventsActivity grid = start(EventsActivity.class);
		// Cell 0 of the grid is the add tile, so the single event sits at cell 1.
		EventDetailActivity detail = start(EventDetailActivity.class, tapCell(grid, 1));

		// 1600000000000 ms is 13 September 2020 in UTC, shown as day.month.year.
		assertEquals("13.09.2020", text(detail, R.id.text1));
		assertEquals("Vienna, Austria", text(detail, R.id.text2));
		assertEquals("a walk", text(detail, R.id.text3));
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.layout)).getChildCount());

		// Tapping a partner row starts that partner's detail screen with the partner's id in the
		// "id" extra.
		click(detail, "Eva");
		Intent opened = shadowOf(detail).getNextStartedActivity();
		assertEquals(PartnerDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(eva.id, opened.getStringExtra("id"));

		detail.findViewById(R.id.text2).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), map.getComponent().getClassName());
		// The map screen receives the whole event in the "event" extra, and it is compared with
		// equals.
		assertEquals(e, map.getSerializableExtra("event"));
	}

	@Test
	public void openedByIdFromPartnerDetailLoadsTheEventWithoutPlaceOpensNoMapAndAnUnknownIdShowsTheError() {
		User u = loggedIn();
		Partner anna = partner(u, "Anna");
		event(u, null, anna);
		// The partner is reloaded from Server so that its data includes the event just saved. Row
		// 0 of its layout is that event.
		Intent show = new Intent(app(), PartnerDetailActivity.class).putExtra("partner", Server.getPartner(u, anna.id).partner);
		PartnerDetailActivity partnerDetail = start(PartnerDetailActivity.class, show);
		((LinearLayout) partnerDetail.findViewById(R.id.layout)).getChildAt(0).performClick();
		EventDetailActivity detail = start(EventDetailActivity.class, shadowOf(partnerDetail).getNextStartedActivity());

		assertEquals("a walk", text(detail, R.id.text3));
		assertEquals("Locality not set", text(detail, R.id.text2));
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.layout)).getChildCount());
		detail.findViewById(R.id.text2).performClick();
		// The event has no place, so tapping the locality line starts nothing.
		assertNull(shadowOf(detail).getNextStartedActivity());

		// An id that matches no event shows the error text instead of the details.
		EventDetailActivity gone = start(EventDetailActivity.class, new Intent(app(), EventDetailActivity.class).putExtra("id", "nope"));
		assertEquals("Event not found", text(gone, R.id.empty_text));
	}
}
