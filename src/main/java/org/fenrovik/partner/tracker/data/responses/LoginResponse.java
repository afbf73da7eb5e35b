/*
 * Response carrying the User object Gson reads from the "User" key.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import org.fenrovik.partner.tracker.data.User;

public class LoginResponse extends Response {
	@SerializedName("User")
	public User user;
}
