/*
 * Friend list read by Gson from the "Friends" array; FriendsFragment shows it only when
 * acknowledge is 1.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.data.Friend;

public class GetFriendsResponse extends Response {
	@SerializedName("Friends")
	public ArrayList<Friend> friends;
}
