/*
 * Drives the statistics screen, opened as MainActivity's stats tab, through its spinners. In these
 * tests top_spinner1 at 1 shows the friends list and at 2 the world list, while top_spinner2 at 1
 * shows the user's own net and at 2 the map. Data is put on the backend directly through Server
 * before the screen opens, and every UI step ends in idle() so loads finish before assertions.
 * Lists are read by scrolling each position into view with row(), since a ListView only holds
 * views for rows on screen. shown() sorts the texts, so assertions do not depend on the screen's
 * order. Purchases go through PaidBilling, and complete() answers the last purchase request.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.fenrovik.partner.tracker.BL;
import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.PaidBilling;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Friend;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.fragments.MapFragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class StatsActivityTest extends JobTest {

	@Test
	public void myNumbersCountThisYearMonthAndWeekAndReloadForAnotherYear() {
		User me = loggedIn();
		partner(me, "Anna");
		partner(me, "Bea");
		// Two events now and one three years back, so the total differs from this year's count.
		event(me, new Date(), 0, 0, null);
		event(me, new Date(), 0, 0, null);
		Calendar old = Calendar.getInstance();
		old.add(Calendar.YEAR, -3);
		event(me, old.getTime(), 0, 0, null);
		// A partner owned by another user must not count toward mine.
		partner(newUser("Wien", "Austria"), "Other");

		StatsActivity stats = openStats();
		View mine = stats.findViewById(R.id.MineNumbersFrag);
		// counts reads partners then events: 2 partners, and 3 events including the old one.
		assertEquals("2 3", counts(mine, R.id.layout_total1, R.id.layout_total2));
		// This year, month and week each hold the two new events, while the partner count stays 2.
		assertEquals("2 2", counts(mine, R.id.layout_year1, R.id.layout_year2));
		assertEquals("2 2", counts(mine, R.id.layout_month1, R.id.layout_month2));
		assertEquals("2 2", counts(mine, R.id.layout_week1, R.id.layout_week2));

		// Position 3 selects the year holding the old event, so the year counts reload to 0
		// partners and 1 event.
		select(stats, R.id.spinner_year, 3);
		assertEquals("0 1", counts(mine, R.id.layout_year1, R.id.layout_year2));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void myNetListsMyPartnersAndOpensOnesDetail() {
		User me = loggedIn();
		partner(me, "Anna");
		partner(me, "Bea");
		partner(newUser("Wien", "Austria"), "Other");

		StatsActivity stats = openStats();
		select(stats, R.id.top_spinner2, 1);
		ListView net = stats.findViewById(R.id.MineNetFrag).findViewById(R.id.list);
		assertEquals(sorted("Anna", "Bea"), shown(net, R.id.textC));
		// About half the screen above the first row, so it can scroll to the middle.
		assertEquals(stats.getResources().getDisplayMetrics().heightPixels / 2 - 45, net.getPaddingTop());

		row(net, R.id.textC, "Bea").performClick();
		// Own partners open their detail for a result and without hideInfo, unlike a bought
		// friend's partner later in this file.
		Intent detail = shadowOf(stats).getNextStartedActivityForResult().intent;
		assertFalse(detail.hasExtra("hideInfo"));
		PartnerDetailActivity shown = start(PartnerDetailActivity.class, detail);
		assertEquals("Bea", text(shown, R.id.text_name));
	}

	@Test
	public void myNetTellsOfALoadThatFails() {
		loggedIn();
		StatsActivity stats = openStats();
		String url = BL.GET_PARTNERS_URL;
		// The URL is a static field, so it is swapped for a failing one and restored in finally;
		// left broken, it would still be broken for later tests in the same run.
		BL.GET_PARTNERS_URL = broken(url);
		try {
			select(stats, R.id.top_spinner2, 1);
		} finally {
			BL.GET_PARTNERS_URL = url;
		}
		assertEquals(stats.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingStatsWhileItsNumbersFriendsAndWorldLoadCrashesNothing() {
		loggedIn();
		Intent tab = tab("stats");
		List<Runnable> held = new ArrayList<Runnable>();
		// Each AsyncTask job is added to held instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<StatsActivity> stats = Robolectric.buildActivity(StatsActivity.class, tab).setup();
		idle();
		select(stats.get(), R.id.top_spinner1, 2);
		stats.pause().stop().destroy();
		// isEmpty is checked after every run, so tasks that running ones add to held are drained
		// too.
		while (!held.isEmpty()) {
			held.remove(0).run();
		}
		idle();
	}

	@Test
	public void myEventsWithAPlaceAreMarkedOnTheMapAndAnInfoWindowOpensTheEvent() {
		User me = loggedIn();
		event(me, new Date(), 49.19, 16.61, "Brno");
		event(me, new Date(), 64.15, -21.94, "Reykjavik");
		// An event at 0,0 with no description gets no marker, so two markers are expected.
		event(me, new Date(), 0, 0, null);

		StatsActivity stats = openStats();
		select(stats, R.id.top_spinner2, 2);
		GoogleMap map = ((MapFragment) stats.getSupportFragmentManager().findFragmentByTag("fragment_map_mine")).getMap();
		assertEquals(2, map.getMarkers().size());

		Marker brno = null;
		// Markers come in no set order, so Brno is found by its latitude.
		for (Marker m : map.getMarkers()) {
			if (m.getPosition().latitude == 49.19) {
				brno = m;
			}
		}
		// The info window and its click are reached through the map's adapter and listener rather
		// than by tapping the map.
		View window = map.getInfoWindowAdapter().getInfoWindow(brno);
		assertEquals("Brno", ((TextView) window.findViewById(R.id.marker_text3)).getText().toString());

		map.getOnInfoWindowClickListener().onInfoWindowClick(brno);
		EventDetailActivity detail = start(EventDetailActivity.class, shadowOf(stats).getNextStartedActivityForResult().intent);
		assertEquals("Brno", text(detail, R.id.text3));
	}

	@Test
	public void friendsListFiltersBySearchAndShowsAFriendsNetAndNumbers() {
		User me = loggedIn();
		User anna = friend(me);
		User bea = friend(me);
		Partner pia = partner(anna, "Pia");
		partner(anna, "Ria");
		// Z0, Z2 and Z4 are bought, then Pia, so in sorted order (Pia, Ria, Z0 to Z5) paid and
		// unpaid rows alternate.
		for (int i = 0; i < 6; i++) {
			Partner p = partner(anna, "Z" + i);
			if (i % 2 == 0) {
				buyPartner(me, anna, p);
			}
		}
		event(anna, new Date(), 0, 0, null);
		buyPartner(me, anna, pia);

		StatsActivity stats = openStats();
		select(stats, R.id.top_spinner1, 1);
		ListView friends = (ListView) stats.findViewById(R.id.listFriends);
		assertEquals(sorted(anna.name, bea.name), shown(friends, R.id.text1));
		((EditText) stats.findViewById(R.id.search)).setText(anna.name.toUpperCase());
		assertEquals(sorted(anna.name), shown(friends, R.id.text1));

		tap(friends, anna);
		ListView net = stats.findViewById(R.id.FriendNetFrag).findViewById(R.id.list);
		assertEquals(sorted("Pia", "Ria", "Z0", "Z1", "Z2", "Z3", "Z4", "Z5"), shown(net, R.id.textC));
		// A bought partner's buy button is hidden, while an unbought one keeps it.
		assertEquals(View.GONE, row(net, R.id.textC, "Pia").findViewById(R.id.buyPartnerBtn).getVisibility());
		assertEquals(View.VISIBLE, row(net, R.id.textC, "Ria").findViewById(R.id.buyPartnerBtn).getVisibility());
		// Scrolled down and back up, reused rows show a bought partner's events and gender only.
		for (int i = net.getAdapter().getCount() - 1; i >= 0; i--) {
			View row = row(net, i);
			boolean paid = ((Partner) net.getItemAtPosition(i)).Paid;
			assertEquals(paid, row.findViewById(R.id.textEvents).getVisibility() == View.VISIBLE);
			// A paid partner gets the pink ring and any other the grid circle; because the rows
			// alternate, each reused row has to switch state.
			assertEquals(paid ? R.drawable.net_circle_pink : R.drawable.grid_item_circle, ring(row));
		}

		select(stats, R.id.top_spinner3, 0);
		// Anna has 8 partners and the single event added above.
		assertEquals("8 1", counts(stats.findViewById(R.id.FriendNumbersFrag), R.id.layout_total1, R.id.layout_total2));

		// Back from a friend's view returns to the friends list.
		stats.onBackPressed();
		assertEquals(View.VISIBLE, stats.findViewById(R.id.FriendListFrag).getVisibility());
	}

	@Test
	public void worldListFiltersByCountryCityAndGenderAndLoadsMorePages() {
		// Fresh country names keep users from other tests out of this world list.
		String home = "Land" + System.nanoTime(), abroad = "Land" + System.nanoTime();
		app().setUser(newUser("Alpha", home));
		User[] alpha = { user("Alpha", home, "M"), user("Alpha", home, "M") };
		User[] beta = { user("Beta", home, "F"), user("Beta", home, "F"), user("Beta", home, "F"), user("Beta", home, "F") };
		User gamma = user("Gamma", abroad, "F");

		StatsActivity stats = openStats();
		select(stats, R.id.top_spinner1, 2);
		ListView world = (ListView) stats.findViewById(R.id.listUsers);
		assertEquals("Alpha", ((Spinner) stats.findViewById(R.id.spinnerCity)).getSelectedItem());
		// The city spinner starts on the logged-in user's city, and that user is not among the
		// rows.
		assertEquals(names(alpha), shown(world, R.id.text1));

		choose(stats, R.id.spinnerState, abroad);
		assertEquals(names(gamma), shown(world, R.id.text1));

		choose(stats, R.id.spinnerState, home);
		choose(stats, R.id.spinnerCity, "Beta");
		assertEquals(names(beta), shown(world, R.id.text1));

		// All keeps the country but drops the city, so the gender buttons filter across both
		// cities.
		choose(stats, R.id.spinnerCity, "All");
		click(stats.findViewById(R.id.btnMale));
		assertEquals(names(alpha), shown(world, R.id.text1));
		click(stats.findViewById(R.id.btnFemale));
		assertEquals(names(beta), shown(world, R.id.text1));
		click(stats.findViewById(R.id.btnAllGenders));
		// 6 is the two Alpha and four Beta users: Gamma lives in the other country and the
		// logged-in user is not listed.
		assertEquals(6, shown(world, R.id.text1).size());
	}

	@Test
	public void worldRowsOfFriendsOpenTheirNetAndBackReturnsToTheWorldWhileOtherRowsOpenNothing() {
		String land = "Land" + System.nanoTime();
		User me = newUser("Alpha", land);
		app().setUser(me);
		User stranger = user("Alpha", land, "F");
		User anna = user("Alpha", land, "F");
		addFriend(me, anna);
		partner(anna, "Pia");

		StatsActivity stats = openStats();
		select(stats, R.id.top_spinner1, 2);
		ListView world = (ListView) stats.findViewById(R.id.listUsers);
		// A stranger's row offers a friend purchase, and tapping it opens no net.
		assertEquals(View.VISIBLE, row(world, R.id.text1, stranger.name).findViewById(R.id.buyFriendBtn).getVisibility());
		tap(world, stranger);
		assertEquals(View.GONE, stats.findViewById(R.id.FriendNetFrag).getVisibility());

		// A friend's row shows an arrow, and tapping it opens that friend's net.
		assertEquals(View.VISIBLE, row(world, R.id.text1, anna.name).findViewById(R.id.friendArrow).getVisibility());
		tap(world, anna);
		ListView net = stats.findViewById(R.id.FriendNetFrag).findViewById(R.id.list);
		assertEquals(sorted("Pia"), shown(net, R.id.textC));
		stats.onBackPressed();
		assertEquals(View.VISIBLE, stats.findViewById(R.id.WorldFrag).getVisibility());
	}

	@Test
	public void noFriendsIsToldAndAPrivateFriendsPartnersCannotBeBought() {
		User me = loggedIn();
		select(openStats(), R.id.top_spinner1, 1);
		// With no friends the list only shows a toast.
		assertEquals("No friends yet.", ShadowToast.getTextOfLatestToast());

		User hidden = newUser("Graz", "Austria");
		hidden.Private = true;
		// Private only takes effect once saved through updateUser, and the returned user is the
		// one added as a friend.
		addFriend(me, Server.updateUser(hidden, hidden).user);
		partner(hidden, "Pia");
		StatsActivity stats = openStats();
		select(stats, R.id.top_spinner1, 1);
		tap((ListView) stats.findViewById(R.id.listFriends), hidden);
		View buy = row((ListView) stats.findViewById(R.id.FriendNetFrag).findViewById(R.id.list), R.id.textC, "Pia")
				.findViewById(R.id.buyPartnerBtn);
		// A private friend's partner shows Private on a disabled button instead of a buy action.
		assertEquals("Private", ((TextView) buy).getText().toString());
		assertFalse(buy.isEnabled());
	}

	@Test
	public void unpaidBillingBuysNoFriendAndNoPartner() {
		String land = "Land" + System.nanoTime();
		User me = newUser("Alpha", land);
		app().setUser(me);
		User stranger = user("Alpha", land, "F");
		User anna = friend(me);
		partner(anna, "Pia");

		StatsActivity stats = openStats();
		select(stats, R.id.top_spinner1, 2);
		ListView world = (ListView) stats.findViewById(R.id.listUsers);
		row(world, R.id.text1, stranger.name).findViewById(R.id.buyFriendBtn).performClick();
		// Without bind, neither the friend nor the partner purchase sends a request.
		assertNull(shadowOf(stats).getLastIntentSenderRequest());

		select(stats, R.id.top_spinner1, 1);
		tap((ListView) stats.findViewById(R.id.listFriends), anna);
		ListView net = stats.findViewById(R.id.FriendNetFrag).findViewById(R.id.list);
		row(net, R.id.textC, "Pia").findViewById(R.id.buyPartnerBtn).performClick();
		assertNull(shadowOf(stats).getLastIntentSenderRequest());

		// The backend still holds only anna as a friend, and Pia stays unpaid.
		assertEquals(1, Server.getFriends(me, 0, 0, "asc", "").friends.size());
		assertFalse(Server.getFriendPartners(me, 0, 0, "asc", "", anna.id).partners.get(0).Paid);
	}

	@Test
	public void paidPurchasesAddAFriendFromTheWorldAndPayForItsPartner() {
		String land = "Land" + System.nanoTime();
		User me = newUser("Alpha", land);
		app().setUser(me);
		User anna = user("Alpha", land, "F");
		partner(anna, "Pia");
		PaidBilling billing = PaidBilling.bind();

		StatsActivity stats = openStats();
		select(stats, R.id.top_spinner1, 2);
		ListView world = (ListView) stats.findViewById(R.id.listUsers);
		row(world, R.id.text1, anna.name).findViewById(R.id.buyFriendBtn).performClick();
		// The friend purchase is expected under request code 1002 and the partner purchase under
		// 1003; complete answers each with a purchased result.
		complete(stats, 1002);
		assertEquals(anna.name, Server.getFriends(me, 0, 0, "asc", "").friends.get(0).userName);
		assertTrue(billing.consumed.contains("token friend"));

		// After the friend is bought, the screen is already on that friend's net, so Pia's row is
		// read without a tap.
		ListView net = stats.findViewById(R.id.FriendNetFrag).findViewById(R.id.list);
		row(net, R.id.textC, "Pia").findViewById(R.id.buyPartnerBtn).performClick();
		complete(stats, 1003);
		Intent detail = shadowOf(stats).getNextStartedActivity();
		assertEquals(PartnerDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Paying for a partner opens its detail directly, with the paid partner and hideInfo set.
		assertTrue(((Partner) detail.getSerializableExtra("partner")).Paid);
		assertTrue(detail.getBooleanExtra("hideInfo", false));
		assertTrue(Server.getFriendPartners(me, 0, 0, "asc", "", anna.id).partners.get(0).Paid);

		select(stats, R.id.top_spinner1, 1);
		assertEquals(sorted(anna.name), shown((ListView) stats.findViewById(R.id.listFriends), R.id.text1));
	}

	@Test
	public void theTooltipShowsUntilTheFirstChoiceAndThenNeverAgain() {
		User me = loggedIn();
		StatsActivity stats = openStats();
		assertEquals(View.VISIBLE, stats.findViewById(R.id.tooltip).getVisibility());

		select(stats, R.id.top_spinner1, 1);
		assertEquals(View.GONE, stats.findViewById(R.id.tooltip).getVisibility());
		app().setUser(Server.login(me, me.name, me.password).user);
		// Tooltip 0 on the reloaded user shows the backend recorded the first choice, so a new
		// screen keeps the tooltip hidden.
		assertEquals(0, app().getLoggedUser().Tooltip);
		assertEquals(View.GONE, openStats().findViewById(R.id.tooltip).getVisibility());
	}

	private StatsActivity openStats() {
		return start(StatsActivity.class, tab("stats"));
	}

	private static void tap(ListView list, User user) {
		View row = row(list, R.id.text1, user.name);
		// performItemClick needs the row's adapter position, taken from the view found by its
		// text.
		list.performItemClick(row, list.getPositionForView(row), 0);
		idle();
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	private static void complete(StatsActivity stats, int requestCode) {
		assertEquals(requestCode, shadowOf(stats).getLastIntentSenderRequest().requestCode);
		shadowOf(stats).callOnActivityResult(requestCode, Activity.RESULT_OK, PaidBilling.purchased());
		idle();
	}

	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		idle();
	}

	private static void choose(Activity a, int spinner, String item) {
		Spinner s = (Spinner) a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) {
				select(a, spinner, i);
				return;
			}
		}
		// An item that is absent fails the test instead of leaving the spinner where it was.
		throw new AssertionError("no " + item + " to choose");
	}

	/** The list's rows, scrolled to as a person would, each shown as the text of its textId view. */
	private static List<String> shown(ListView list, int textId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
		}
		Collections.sort(out);
		return out;
	}

	private static View row(ListView list, int position) {
		list.setSelection(position);
		idle();
		// setSelection scrolls the position into view; the child index is the position minus the
		// first visible one, so position 7 with row 5 at the top is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static View row(ListView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The drawable the row's ring was set from. */
	private static int ring(View row) {
		Drawable ring = row.findViewById(R.id.image_border).getBackground();
		for (int id : new int[] { R.drawable.net_circle_pink, R.drawable.net_circle_blue, R.drawable.grid_item_circle }) {
			// Drawables loaded from the same resource share a constant state, so comparing it
			// tells which of the three set the background; 0 means none of them.
			if (ring.getConstantState() == row.getContext().getDrawable(id).getConstantState()) {
				return id;
			}
		}
		return 0;
	}

	private static List<String> sorted(String... items) {
		List<String> l = new ArrayList<String>(Arrays.asList(items));
		Collections.sort(l);
		return l;
	}

	private static List<String> names(User... users) {
		String[] n = new String[users.length];
		for (int i = 0; i < users.length; i++) {
			n[i] = users[i].name;
		}
		return sorted(n);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The first child of each layout is read as its number, giving partners then events joined by
	 * a space, such as "2 3".
	 */
	private static String counts(View root, int partners, int events) {
		return ((TextView) ((ViewGroup) root.findViewById(partners)).getChildAt(0)).getText() + " "
				+ ((TextView) ((ViewGroup) root.findViewById(events)).getChildAt(0)).getText();
	}

	private static User user(String city, String country, String gender) {
		User u = newUser(city, country);
		u.Gender = gender;
		// The gender is saved only by sending the user back through updateUser, whose result is
		// returned.
		return Server.updateUser(u, u).user;
	}

	private static User friend(User me) {
		User f = newUser("Graz", "Austria");
		addFriend(me, f);
		return f;
	}

	private static void addFriend(User me, User f) {
		Friend add = new Friend();
		add.id = f.id;
		Server.addFriend(me, add);
	}

	private static void buyPartner(User me, User friend, Partner p) {
		Friend buy = new Friend();
		buy.id = friend.id;
		buy.PartnerId = p.id;
		Server.buyPartner(me, buy);
	}

	private static Partner partner(User owner, String name) {
		Partner p = new Partner();
		p.name = name;
		p.telephone = "123";
		p.Gender = "F";
		// Partners differ only by name; phone and gender are fixed because the tests tell them
		// apart by name.
		return Server.updatePartner(owner, p).partner;
	}

	private static Event event(User owner, Date date, double lat, double lon, String description) {
		Event e = new Event();
		e.description = description;
		e.date = date;
		e.latitude = lat;
		e.longitude = lon;
		return Server.updateEvent(owner, e).event;
	}
}
