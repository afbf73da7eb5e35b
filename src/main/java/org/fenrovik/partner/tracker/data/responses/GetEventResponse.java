/*
 * Response carrying one Event object Gson reads from the "Event" key.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import org.fenrovik.partner.tracker.data.Event;

public class GetEventResponse extends Response {
	@SerializedName("Event")
	public Event event;
}
