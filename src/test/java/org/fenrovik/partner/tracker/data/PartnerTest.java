/*
 * Robolectric tests of Partner's derived values: the age text against today's date, full and short
 * names with a "(no name)" fallback, and equality decided by id alone. The helpers build partners
 * by setting public fields directly.
 */
package org.fenrovik.partner.tracker.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartnerTest {

	@Test
	public void ageGrowsOnTheBirthdayThisYear() {
		// Born thirty years ago tomorrow, the birthday has not come yet, so the age is 29; on the
		// birthday or the day after it is 30. With no birth date the age is null.
		assertEquals("(29)", bornThirtyYearsAgoPlusDays(1).getAge());
		assertEquals("(30)", bornThirtyYearsAgoPlusDays(0).getAge());
		assertEquals("(30)", bornThirtyYearsAgoPlusDays(-1).getAge());
		assertNull(new Partner().getAge());
	}

	@Test
	public void namesFallBackToNoName() {
		assertEquals("Anna Novak", partner("Anna", "Novak").getFullName());
		assertEquals("Novak", partner("", "Novak").getFullName());
		assertEquals("(no name)", partner(null, "").getFullName());
		assertEquals("Anna", partner("Anna", "Novak").getShortName());
		assertEquals("Novak", partner("", "Novak").getShortName());
		assertEquals("(no name)", partner(null, null).getShortName());
	}

	@Test
	public void partnersAreEqualByIdAlone() {
		// Neither id is set, so different names still compare equal; a distinct id, or an Event,
		// breaks equality.
		Partner a = partner("Anna", null), b = partner("Hana", null);
		assertEquals(a, b);
		b.id = "other";
		assertNotEquals(a, b);
		assertNotEquals(a, new Event());
	}

	private static Partner bornThirtyYearsAgoPlusDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.add(Calendar.YEAR, -30);
		Partner p = new Partner();
		p.dateOfBirth = c.getTime();
		return p;
	}

	private static Partner partner(String name, String surname) {
		Partner p = new Partner();
		p.name = name;
		p.surname = surname;
		return p;
	}
}
