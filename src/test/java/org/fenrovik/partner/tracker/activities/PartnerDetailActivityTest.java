/*
 * Opens a partner's detail screen from the partners grid and checks what it shows, what its
 * buttons start, and how edits and removal come back from the edit screen. Each test builds a
 * partner on the server through Server.updatePartner; openDetail then refreshes the app's user and
 * taps the first partner cell. The tests hand the edit screen's result code and intent to the
 * detail screen by hand, using the intent kept from the for-result start.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PartnerDetailActivityTest extends JobTest {

	private User user;
	private PartnersActivity grid;

	@Test
	public void detailShowsAgePlaceCallDescriptionEventsAndLinks() {
		user = loggedIn();
		Partner p = partner("Eva", "+420 777", "evka", "eva.fb");
		p.surname = "Kral";
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		// Going back ten more days keeps the birthday clear of today, so the shown age is 30
		// whatever day the test runs.
		born.add(Calendar.DATE, -10);
		p.dateOfBirth = born.getTime();
		p.city = "Brno";
		p.country = "Czechia";
		p.description = "tall";
		for (String city : new String[] { "Praha", "Olomouc" }) {
			Event e = new Event();
			e.city = city;
			// Each event is saved first, so it has a server id before it is attached to the
			// partner.
			p.events.add(Server.updateEvent(user, e).event);
		}
		Server.updatePartner(user, p);
		PartnerDetailActivity detail = openDetail();

		// The joined text holds the name with surname and age, the place as city and country, the
		// description, and the event count.
		assertEquals("Eva Kral (30) Brno, Czechia tall 2", text(detail, R.id.text_name) + " " + text(detail, R.id.text_location)
				+ " " + text(detail, R.id.text_description) + " " + text(detail, R.id.text_event_count));
		click(detail, "+420 777");
		Intent call = shadowOf(detail).getNextStartedActivity();
		// Tapping the number starts a call at once, with the number as a tel: URI.
		assertEquals(Intent.ACTION_CALL + " tel:+420 777", call.getAction() + " " + call.getData());

		LinearLayout rows = detail.findViewById(R.id.layout);
		// Three rows for two events means the event rows start at child 1, so child 2 is the
		// second event.
		assertEquals(3, rows.getChildCount());
		rows.getChildAt(2).performClick();
		Intent event = shadowOf(detail).getNextStartedActivity();
		assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
		assertEquals(p.events.get(1).id, event.getStringExtra("id"));

		// Each link button starts a view of an address built from the stored handle.
		detail.findViewById(R.id.azetButton).performClick();
		assertEquals("http://pokec.azet.sk/evka", shadowOf(detail).getNextStartedActivity().getData().toString());
		detail.findViewById(R.id.fbButton).performClick();
		assertEquals("https://www.facebook.com/eva.fb", shadowOf(detail).getNextStartedActivity().getData().toString());
	}

	@Test
	public void detailHidesEmptyLinksAndPhone() {
		user = loggedIn();
		// A partner with no phone and no link handles hides all three controls.
		Server.updatePartner(user, partner("Eva", null, null, null));
		PartnerDetailActivity detail = openDetail();
		assertEquals(View.GONE, detail.findViewById(R.id.azetButton).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.fbButton).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.text_call).getVisibility());
	}

	@Test
	public void editSavesChangeIntoDetailAndRemoveDeletesAndClosesIt() {
		user = loggedIn();
		Server.updatePartner(user, partner("Eva", "+420 777", null, null));
		PartnerDetailActivity detail = openDetail();

		Intent editIntent = edit(detail);
		PartnerEditActivity edit = start(PartnerEditActivity.class, editIntent);
		// Done with no field changed is refused with a toast.
		click(edit, "Done");
		assertEquals("Nothing changed", ShadowToast.getTextOfLatestToast());
		((TextView) edit.findViewById(R.id.text5)).setText("funny");
		edit.findViewById(R.id.btnMale).performClick();
		click(edit, "Done");
		// The edit result must reach the detail screen before it shows the new description.
		shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("funny", text(detail, R.id.text_description));
		// The server's copy, read as the first of up to ten partners by insertion date, holds the
		// new gender.
		assertEquals("M", Server.getPartners(user, 10, 0, "desc", "DateOfInsertion").partners.get(0).Gender);

		editIntent = edit(detail);
		edit = start(PartnerEditActivity.class, editIntent);
		click(edit, "Remove partner");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The removal result closes the detail screen as well, since its partner is gone.
		assertTrue(detail.isFinishing());
		assertTrue(Server.getPartners(user, 10, 0, "desc", "DateOfInsertion").partners.isEmpty());
	}

	private static Partner partner(String name, String phone, String azet, String fb) {
		Partner p = new Partner();
		p.name = name;
		p.telephone = phone;
		p.azetName = azet;
		p.facebookName = fb;
		return p;
	}

	private PartnerDetailActivity openDetail() {
		// Refreshes the app's user from the server before the grid opens.
		app().setUser(Server.login(user, user.name, user.password).user);
		grid = start(PartnersActivity.class, tab("partners"));
		// Cell 0 is the add tile, so cell 1 is the first partner.
		return start(PartnerDetailActivity.class, tapCell(grid, 1));
	}

	private static Intent edit(PartnerDetailActivity detail) {
		click(detail, "Edit");
		// The intent is read as a for-result start, so it can later be paired with receiveResult.
		return shadowOf(detail).getNextStartedActivityForResult().intent;
	}

	private static String text(PartnerDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
