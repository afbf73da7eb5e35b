/*
 * Gson-mapped statistics record holding total partner and event counts alongside the same two
 * counts for an interval.
 */
package org.fenrovik.partner.tracker.data;

import com.google.gson.annotations.SerializedName;

public class Statistics {
	@SerializedName("TotalPartnersCount")
	public int totalPartners;
	
	@SerializedName("TotalEventsCount")
	public int totalEvents;
	
	@SerializedName("IntervalPartnersCount")
	public int partnersCount;
	
	@SerializedName("IntervalEventsCount")
	public int eventsCount;
}
