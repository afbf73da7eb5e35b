/*
 * Common request header: the constructor gives each instance a fresh random UUID string as its id,
 * sets the client tag, and copies the user's name and password; a null user leaves both null.
 */
package org.fenrovik.partner.tracker.data.requests;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import org.fenrovik.partner.tracker.BL;
import org.fenrovik.partner.tracker.data.User;

public class Request {
	@SerializedName("RequestId")
	public String id;
	@SerializedName("ClientTag")
	public String clientTag;
	@SerializedName("UserName")
	public String userName;
	@SerializedName("UserPassword")
	public String userPassword;
	
	public Request(User user) {
		id = UUID.randomUUID().toString();
		clientTag = BL.CLIENT_TAG;
		if (user != null) {
			userName = user.name;
			userPassword = user.password;
		}
	}
}
