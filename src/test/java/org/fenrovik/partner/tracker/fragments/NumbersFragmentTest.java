/*
 * Tests the event counts on the statistics screen. Each test saves events at chosen instants
 * through Server.updateEvent for a logged-in user, starts StatsActivity, optionally picks a period
 * with the spinners, and reads the number shown in the first child of each count layout. Events
 * placed 1 ms around each boundary check that every period includes its first instant and excludes
 * the next period's first instant.
 */
package org.fenrovik.partner.tracker.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.activities.StatsActivity;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;

public class NumbersFragmentTest extends JobTest {

	/**
	 * Count layouts for year, month and week, in the same order as the ranges built in the first
	 * test.
	 */
	private static final int[] EVENT_COUNTS = { R.id.layout_year2, R.id.layout_month2, R.id.layout_week2 };

	@Test
	public void theCurrentYearMonthAndQuarterOfTheMonthCountFromTheirFirstInstantUpToTheNext() {
		User u = loggedIn();
		long now = System.currentTimeMillis();
		LocalDate month = LocalDate.now().withDayOfMonth(1);
		long monthStart = ms(month.atStartOfDay());
		// The "week" is a quarter of the month: a 31-day month gives 31 * 86400000 / 4 = 669600000
		// ms, which is 7.75 days.
		long quarter = month.lengthOfMonth() * 86400000L / 4;
		// Integer division rounds down to the quarter that holds now: 10 days into a 31-day month,
		// 864000000 / 669600000 = 1, so the week starts 7.75 days after the month does.
		long weekStart = monthStart + (now - monthStart) / quarter * quarter;
		long[][] ranges = { { ms(month.withDayOfYear(1).atStartOfDay()), ms(month.withDayOfYear(1).plusYears(1).atStartOfDay()) },
				{ monthStart, ms(month.plusMonths(1).atStartOfDay()) }, { weekStart, weekStart + quarter } };
		TreeSet<Long> edges = new TreeSet<Long>();
		for (long[] r : ranges) {
			// Events go 1 ms before, at and after each start, and 1 ms before and at each end; the
			// TreeSet drops instants that two ranges share, such as a month start that is also the
			// week start.
			for (long t : new long[] { r[0] - 1, r[0], r[0] + 1, r[1] - 1, r[1] }) {
				edges.add(t);
			}
		}
		for (long t : edges) {
			event(u, t);
		}

		StatsActivity stats = start(StatsActivity.class);
		for (int i = 0; i < 3; i++) {
			// subSet is half-open, from the start inclusive to the end exclusive, which is the
			// rule the screen is expected to follow.
			assertEquals(edges.subSet(ranges[i][0], ranges[i][1]).size(), count(stats, EVENT_COUNTS[i]));
		}
	}

	@Test
	public void decemberAndItsLastQuarterEndWhereTheNextYearBegins() {
		User u = loggedIn();
		int year = LocalDate.now().getYear() - 1;
		// The last quarter of December starts 3 * 7.75 = 23.25 days after 1 December, at 24
		// December 06:00. Here the instants are 1 ms before December, December's start, 1 ms
		// before and at that quarter's start, and 1 ms before and at the new year.
		long[] in = { ms(LocalDateTime.of(year, 11, 30, 23, 59, 59)) + 999, ms(LocalDateTime.of(year, 12, 1, 0, 0)),
				ms(LocalDateTime.of(year, 12, 24, 6, 0)) - 1, ms(LocalDateTime.of(year, 12, 24, 6, 0)),
				ms(LocalDateTime.of(year + 1, 1, 1, 0, 0)) - 1, ms(LocalDateTime.of(year + 1, 1, 1, 0, 0)) };
		for (long t : in) {
			event(u, t);
		}

		StatsActivity stats = start(StatsActivity.class);
		select(stats, R.id.spinner_year, 1);
		select(stats, R.id.spinner_month, 11);
		select(stats, R.id.spinner_week, 3);
		// The year holds all but the new-year instant (5), December drops 30 November as well (4),
		// the last quarter keeps 24 December 06:00 and the last millisecond of the year (2), and
		// the total counts all 6.
		assertEquals(5, count(stats, R.id.layout_year2));
		assertEquals(4, count(stats, R.id.layout_month2));
		assertEquals(2, count(stats, R.id.layout_week2));
		assertEquals(6, count(stats, R.id.layout_total2));
	}

	@Test
	public void onTheLastDayOfAMonthPickingAShorterMonthCountsThatMonth() throws ReflectiveOperationException {
		User u = loggedIn();
		int year = LocalDate.now().getYear();
		event(u, ms(LocalDateTime.of(year, 2, 10, 12, 0)));

		StatsActivity stats = start(StatsActivity.class);
		select(stats, R.id.spinner_month, 0);
		// Today is 31 January.
		Field today = NumbersFragment.class.getDeclaredField("cal");
		today.setAccessible(true);
		((Calendar) today.get(stats.getSupportFragmentManager().findFragmentByTag("fragment_mine_num"))).set(year, Calendar.JANUARY, 31);
		// The spinner tells its listener once, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			select(stats, R.id.spinner_month, 1);
		} finally {
			// Cleared in finally so that later tests get Robolectric's default spinner behaviour
			// even if the selection throws.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		assertEquals(1, count(stats, R.id.layout_month2));
	}

	private static void event(User u, long time) {
		Event e = new Event();
		e.date = new Date(time);
		Server.updateEvent(u, e);
	}

	private static long ms(LocalDateTime t) {
		// Uses the system default zone, as LocalDate.now() does, so every boundary is a local
		// midnight or a local clock time.
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		idle();
	}

	private static int count(Activity a, int layout) {
		// Parses the text of the layout's first child; text that is not a number throws
		// NumberFormatException.
		return Integer.parseInt(((TextView) ((ViewGroup) a.findViewById(layout)).getChildAt(0)).getText().toString());
	}
}
