/*
 * Response carrying the list of Event objects Gson reads from the "Events" JSON array.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.data.Event;

public class GetEventsResponse extends Response {
	@SerializedName("Events")
	public ArrayList<Event> events;
}
