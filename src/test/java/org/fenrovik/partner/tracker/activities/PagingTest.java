/*
 * Checks that the partners grid, the events grid and the statistics screen's world list load their
 * items a page at a time through loadMore, and that they stop once a page comes back short or
 * empty. Each test creates its items on the server with a Supplier and keeps their ids in a sorted
 * set. It then starts the screen and hands the screen's loadMore to pagesThenStops, which compares
 * the shown ids with that set.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.fenrovik.partner.tracker.BL;
import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;

public class PagingTest extends JobTest {

	@Test
	public void partnersComeInPagesOfTenUntilAShortPage() {
		User u = loggedIn();
		Supplier<String> add = () -> {
			Partner p = new Partner();
			p.name = "Anna";
			return Server.updatePartner(u, p).partner.id;
		};
		// Twelve partners give a full first page of ten and a short second page of two.
		Set<String> made = make(12, add);
		PartnersActivity grid = start(PartnersActivity.class);
		pagesThenStops(grid, R.id.grid_view, grid::loadMore, 10, made, add);
	}

	@Test
	public void eventsComeInPagesOfTenUntilAnEmptyPage() {
		User u = loggedIn();
		Supplier<String> add = () -> Server.updateEvent(u, new Event()).event.id;
		// Exactly ten events fill the first page, so the second load gets an empty page, which is
		// the other way a list can end.
		Set<String> made = make(10, add);
		EventsActivity grid = start(EventsActivity.class);
		pagesThenStops(grid, R.id.grid_view, grid::loadMore, 10, made, add);
	}

	@Test
	public void anEventsPageThatFailsIsAskedForAgainByTheNextLoad() {
		User u = loggedIn();
		Set<String> made = make(12, () -> Server.updateEvent(u, new Event()).event.id);
		EventsActivity grid = start(EventsActivity.class);
		String url = BL.GET_EVENTS_URL;
		// With GET_EVENTS_URL broken for one load, the failed page must not count as the last one;
		// restoring the address in finally keeps the other tests on the real one.
		BL.GET_EVENTS_URL = broken(url);
		try {
			grid.loadMore();
			idle();
		} finally {
			BL.GET_EVENTS_URL = url;
		}
		grid.loadMore();
		idle();
		// All twelve events show, so the retry fetched the second page once, with no gap and no
		// repeat.
		assertEquals(made.size(), shown(grid, R.id.grid_view).size());
	}

	@Test
	public void theWorldListComesInPagesOfFiveUntilAShortPage() {
		// A country name unique to this run keeps users from other tests out of the list.
		String country = "Land" + System.nanoTime();
		app().setUser(newUser("Aton", country));
		Supplier<String> add = () -> newUser("Aton", country).id;
		Set<String> made = make(7, add);
		StatsActivity stats = start(StatsActivity.class);
		((Spinner) stats.findViewById(R.id.top_spinner1)).setSelection(2);
		idle();
		pagesThenStops(stats, R.id.listUsers, stats::loadMore, 5, made, add);
	}

	/**
	 * The first page shows perPage items, the next load the rest, each once; after the last page
	 * loadMore asks for nothing more, though the server then has more than another page.
	 */
	private static void pagesThenStops(Activity screen, int list, Runnable loadMore, int perPage, Set<String> made,
			Supplier<String> add) {
		assertEquals(perPage, shown(screen, list).size());
		loadMore.run();
		idle();
		List<String> shown = shown(screen, list);
		// Sorting in natural order matches the TreeSet's iteration, so the check ignores display
		// order but still catches repeats and gaps.
		shown.sort(null);
		assertEquals(new ArrayList<String>(made), shown);

		// More than a page is added, yet these ids stay out of made, so any further fetch would
		// change the count.
		make(perPage + 1, add);
		loadMore.run();
		idle();
		assertEquals(made.size(), shown(screen, list).size());
	}

	private static Set<String> make(int count, Supplier<String> add) {
		Set<String> ids = new TreeSet<String>();
		for (int i = 0; i < count; i++) {
			// Ids go into a TreeSet, so made is sorted and a repeated id would shrink it.
			ids.add(add.get());
		}
		return ids;
	}

	/** The ids of the items the list shows, leaving out the grids' add tile. */
	private static List<String> shown(Activity screen, int list) {
		Adapter adapter = ((AdapterView<?>) screen.findViewById(list)).getAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are matched by type because each screen's adapter holds a different model
			// class.
			Object o = adapter.getItem(i);
			if (o instanceof Partner) {
				ids.add(((Partner) o).id);
			} else if (o instanceof Event) {
				ids.add(((Event) o).id);
			} else if (o instanceof User) {
				ids.add(((User) o).id);
			}
		}
		return ids;
	}
}
