/*
 * Response carrying the Friend object Gson reads from the "Friend" JSON key.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import org.fenrovik.partner.tracker.data.Friend;

public class AddFriendResponse extends Response {
	@SerializedName("Friend")
	public Friend friend;
}
