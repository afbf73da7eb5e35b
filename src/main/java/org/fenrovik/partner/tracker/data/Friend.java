/*
 * Gson-mapped friendship record holding the friend's id, the friendship id, user name, privacy and
 * paid flags, location, partner count and a partner id. The id fields start at ZERO_ID until the
 * JSON supplies them.
 */
package org.fenrovik.partner.tracker.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Friend implements Serializable {

	public static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";
	
	@SerializedName("FriendId")
	public String id = ZERO_ID;
	
	@SerializedName("FriendshipId")
	public String friendshipId = ZERO_ID;
	
	@SerializedName("FriendsUserName")
	public String userName;
	
	@SerializedName("Private")
	public boolean Private = false;
	
	@SerializedName("City")
	public String City;
	
	@SerializedName("Country")
	public String Country;
	
	@SerializedName("Paid")
	public boolean Paid = false;
	
	@SerializedName("PartnersCount")
	public int PartnersCount;

	@SerializedName("PartnerId")
	public String PartnerId = ZERO_ID;

}
