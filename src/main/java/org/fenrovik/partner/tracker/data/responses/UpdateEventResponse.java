/*
 * Response carrying the Event object Gson reads from the "Event" JSON key.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import org.fenrovik.partner.tracker.data.Event;

public class UpdateEventResponse extends Response {
	@SerializedName("Event")
	public Event event;
}
