/*
 * Checks the Gson built by GsonHelper against .NET-style JSON dates. Date(1000) must be written as
 * "/Date(1000)/", and a null DateOfBirth must be left out. Reading must accept an optional +0000
 * offset and turn unparseable text or JSON null into null.
 */
package org.fenrovik.partner.tracker.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import java.util.Date;

import org.fenrovik.partner.tracker.data.Partner;
import org.junit.Test;

public class GsonHelperTest {

	private final Gson gson = GsonHelper.getGsonInstance();

	@Test
	public void datesAreWrittenAsDotNetDatesAndANullDateIsLeftOut() {
		assertEquals("\"/Date(1000)/\"", gson.toJson(new Date(1000), Date.class));
		assertFalse(gson.toJsonTree(new Partner()).getAsJsonObject().has("DateOfBirth"));
	}

	@Test
	public void datesAreReadWithOrWithoutAZeroOffsetAndUnreadableOnesAsNull() {
		assertEquals(1000, read("/Date(1000)/").getTime());
		// -86400000 is one day before the epoch, so a leading minus sign must parse.
		assertEquals(-86400000, read("/Date(-86400000+0000)/").getTime());
		assertNull(read("yesterday"));
		assertNull(gson.fromJson("null", Date.class));
	}

	private Date read(String value) {
		return gson.fromJson("\"" + value + "\"", Date.class);
	}
}
