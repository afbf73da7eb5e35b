/*
 * Adds a friend id and a from/to date pair to the base Request fields; Gson serializes them under
 * the annotated JSON keys.
 */
package org.fenrovik.partner.tracker.data.requests;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.fenrovik.partner.tracker.data.User;

public class GetFriendStatsRequest extends Request {
	@SerializedName("FriendId")
	public String FriendId;
	@SerializedName("DateFrom")
	public Date dateFrom;
	@SerializedName("DateTo")
	public Date dateTo;
	
	public GetFriendStatsRequest(User user) {
		super(user);
	}
}
