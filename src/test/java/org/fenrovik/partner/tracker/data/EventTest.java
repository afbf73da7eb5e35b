/*
 * Unit-tests the values Event derives from its partner list: the shared gender, the image URLs,
 * and the locality text. The helpers build an event from bare partners, each with an optional
 * gender and image, where the thumbnail is the image name plus _t, so every fallback can be traced
 * by its value.
 */
package org.fenrovik.partner.tracker.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

	@Test
	public void genderIsNoneTheSharedOneOrBothSkippingPartnersWithout() {
		assertEquals("", event().getGender());
		// Partners with no gender or an empty one are skipped, giving the same empty result as no
		// partners.
		assertEquals("", event(partner(null, null), partner("", null)).getGender());
		assertEquals("F", event(partner(null, null), partner("F", null), partner("F", null)).getGender());
		// Two different genders give Both even with a genderless partner between them.
		assertEquals("Both", event(partner("M", null), partner(null, null), partner("F", null)).getGender());
	}

	@Test
	public void imagesFallBackToTheFirstPartnerWithOne() {
		// The first partner has no image, so a and a_t come from the second, and b is never
		// reached.
		Event e = event(partner(null, null), partner(null, "a"), partner(null, "b"));
		assertEquals("a_t", e.getImageUrl());
		assertEquals("a", e.getImageUrlZoom());
		e.ImageThumbUrl = "own_t";
		e.imageUrl = "own";
		// Once the event's own URLs are set, they win over any partner's.
		assertEquals("own_t", e.getImageUrl());
		assertEquals("own", e.getImageUrlZoom());
		Event none = event(partner(null, null));
		assertNull(none.getImageUrl());
		assertNull(none.getImageUrlZoom());
	}

	@Test
	public void localityNeedsACity() {
		Event e = event();
		// A country alone is not enough; with a city the text reads "city, country".
		e.country = "Czechia";
		assertFalse(e.hasLocality());
		assertEquals("Locality not set", e.getLocality().toString());
		e.city = "Brno";
		assertTrue(e.hasLocality());
		assertEquals("Brno, Czechia", e.getLocality().toString());
	}

	private static Event event(Partner... partners) {
		Event e = new Event();
		for (Partner p : partners) {
			e.partners.add(p);
		}
		return e;
	}

	private static Partner partner(String gender, String image) {
		Partner p = new Partner();
		p.Gender = gender;
		p.imageUrl = image;
		// A partner without an image gets no thumbnail either, which leads to the null results
		// above.
		p.ImageThumbUrl = image == null ? null : image + "_t";
		return p;
	}
}
