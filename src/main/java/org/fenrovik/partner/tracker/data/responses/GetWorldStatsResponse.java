/*
 * Response carrying a list of User objects that Gson reads from the "Users" array.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.data.User;

public class GetWorldStatsResponse extends Response {
	@SerializedName("Users")
	public ArrayList<User> users;
}
