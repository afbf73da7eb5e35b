/*
 * Drives the partners grid: its count text, the add tile in cell 0, paging on scroll, sorting
 * through the second top spinner, and the purchase dialog that the add tile shows when the user
 * has five partners. open stores the partners on the server, refreshes the app's user and starts
 * the grid, and the tests work from the user, grid and cells it sets. The two purchase tests
 * differ in whether PaidBilling is bound: without it buying fails with a toast, and with it the
 * bought item ids and the returned purchase are checked.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.PaidBilling;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PartnersActivityTest extends JobTest {

	private User user;
	private PartnersActivity grid;
	private GridView cells;

	@Test
	public void gridShowsAddTileCountAndPagesSortedByDateNameAndCity() throws InterruptedException {
		open(11);
		assertEquals("11 partners", ((TextView) grid.findViewById(R.id.top_text)).getText().toString().trim());
		assertEquals("Add new", ((TextView) cells.getChildAt(0).findViewById(R.id.text)).getText().toString());
		// Newest first: the partners were added from a to k, so the first page of ten runs from Nk
		// down to Nb, after the add tile shown as +.
		assertEquals("+ Nk Nj Ni Nh Ng Nf Ne Nd Nc Nb", names());

		// Scrolling to the last cell loads the next page, which holds only Na.
		cells.setSelection(cells.getCount() - 1);
		idle();
		assertEquals("+ Nk Nj Ni Nh Ng Nf Ne Nd Nc Nb Na", names());

		// Position 1 sorts by name, ascending.
		sortBy(1);
		assertTrue(names().startsWith("+ Na Nb Nc Nd Ne Nf Ng Nh Ni Nj"));
		editFirst();
		// Editing a partner from its detail screen and coming back keeps the name order.
		assertTrue(names().startsWith("+ Na Nb Nc Nd Ne Nf Ng Nh Ni Nj"));
		sortBy(2);
		// Position 2 sorts by city, descending: open gives Nd the city Ck, Ng Cj, Nj Ci and so on,
		// which yields this order.
		assertTrue(names().startsWith("+ Nd Ng Nj Nb Ne Nh Nk Nc Nf Ni"));
	}

	@Test
	public void sixthPartnerUnpaidOffersDiscountAndBuyFails() throws InterruptedException {
		open(5);
		Dialog buy = addTile();
		CheckBox box = buy.findViewById(R.id.checkBox);
		assertTrue(box.isChecked());
		// The box starts ticked and shows one price; unticking it shows the other item's price.
		assertEquals("2,00", price(buy));
		box.performClick();
		assertEquals("2,49", price(buy));

		buy.findViewById(R.id.button).performClick();
		idle();
		assertEquals("Error occurred, try again.", ShadowToast.getTextOfLatestToast());
		// No purchase flow started, neither through an intent sender nor through an activity.
		assertNull(shadowOf(grid).getLastIntentSenderRequest());
		assertNull(shadowOf(grid).getNextStartedActivity());
	}

	@Test
	public void sixthPartnerPaidBuysChosenItemAndMakesUserPremium() throws InterruptedException {
		PaidBilling paid = PaidBilling.bind();
		open(5);
		Dialog buy = addTile();
		buy.findViewById(R.id.checkBox).performClick();
		buy.findViewById(R.id.button).performClick();
		// The second dialog has its box ticked again, so the two clicks buy one item each, first
		// unticked and then ticked.
		addTile().findViewById(R.id.button).performClick();
		// Unticked buys more_partners, and ticked buys more_partners_fb.
		assertEquals(Arrays.asList("more_partners", "more_partners_fb"), paid.bought);

		int code = shadowOf(grid).getLastIntentSenderRequest().requestCode;
		assertEquals(1001, code);
		// Feeds the purchase back with the request code the grid used; idle runs the follow-up
		// that marks the user premium on the server.
		shadowOf(grid).callOnActivityResult(code, Activity.RESULT_OK, PaidBilling.purchased());
		idle();
		assertTrue(Server.login(user, user.name, user.password).user.premium);
	}

	private void open(int partners) throws InterruptedException {
		user = loggedIn();
		for (int i = 0; i < partners; i++) {
			Partner p = new Partner();
			p.name = "N" + (char) ('a' + i);
			// Multiplying by 7 modulo 11 gives each of up to 11 partners a different city (a Ca, b
			// Ch, c Cd, d Ck and so on), so city order differs from name order.
			p.city = "C" + (char) ('a' + i * 7 % 11);
			p.telephone = "123";
			Server.updatePartner(user, p);
			// Spaces the inserts apart in time so that the insertion-date order is strict.
			Thread.sleep(2);
		}
		// Logs in again so the app's user reflects the partners just stored.
		app().setUser(Server.login(user, user.name, user.password).user);
		grid = start(PartnersActivity.class, tab("partners"));
		cells = grid.findViewById(R.id.grid_view);
	}

	/** Edits the first partner's description from its detail, and comes back to the grid. */
	private void editFirst() {
		Intent detailIntent = tapCell(grid, 1);
		PartnerDetailActivity detail = start(PartnerDetailActivity.class, detailIntent);
		click(detail, "Edit");
		Intent editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
		PartnerEditActivity edit = start(PartnerEditActivity.class, editIntent);
		((TextView) edit.findViewById(R.id.text5)).setText("funny");
		click(edit, "Done");
		shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Both results are passed on in turn, from edit to detail and from detail to grid, before
		// idle lets the grid redraw.
		shadowOf(grid).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
	}

	private Dialog addTile() {
		// Clicks the add tile at position 0; the dialog it opens is read after idle.
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String price(Dialog d) {
		return ((TextView) d.findViewById(R.id.textPrice)).getText().toString();
	}

	private void sortBy(int position) {
		((Spinner) grid.findViewById(R.id.top_spinner2)).setSelection(position);
		idle();
	}

	private String names() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < cells.getCount(); i++) {
			// The add tile's item is null and prints as +.
			Partner p = (Partner) cells.getItemAtPosition(i);
			s.append(i == 0 ? "" : " ").append(p == null ? "+" : p.name);
		}
		return s.toString();
	}
}
