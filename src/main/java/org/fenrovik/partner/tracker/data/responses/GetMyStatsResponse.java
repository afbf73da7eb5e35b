/*
 * Response holding the Statistics object Gson reads from the "Statistics" JSON key.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import org.fenrovik.partner.tracker.data.Statistics;

public class GetMyStatsResponse extends Response {
	@SerializedName("Statistics")
	public Statistics statistics;
}
