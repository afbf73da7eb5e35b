/*
 * Adds a from/to date pair to the base Request fields, serialized by Gson under the annotated
 * keys.
 */
package org.fenrovik.partner.tracker.data.requests;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.fenrovik.partner.tracker.data.User;

public class GetMyStatsRequest extends Request {
	@SerializedName("DateFrom")
	public Date dateFrom;
	@SerializedName("DateTo")
	public Date dateTo;
	
	public GetMyStatsRequest(User user) {
		super(user);
	}
}
