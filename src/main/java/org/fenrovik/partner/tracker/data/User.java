/*
 * Gson-mapped user account covering credentials, profile, location ids and names, counters and
 * flags such as friend, private and premium. A new instance gets a random UUID id and the current
 * time as its birth date until JSON or callers overwrite them. Equality compares ids only, and the
 * location getters treat the city alone as deciding whether a location is set.
 */
package org.fenrovik.partner.tracker.data;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.fenrovik.partner.tracker.tools.Helper;

public class User implements Serializable {
	@SerializedName("UserName")
	public String name;
	
	@SerializedName("Email")
	public String email;
	
	@SerializedName("Password")
	public String password;
	
	/**
	 * A random UUID means separately built users do not share an id by default, so equals tells
	 * them apart until a real id is assigned.
	 */
	@SerializedName("UserId")
	public String id = UUID.randomUUID().toString();
	
	@SerializedName("DateOfBirth")
	public Date dateOfBirth = Calendar.getInstance().getTime();
	
	@SerializedName("Gender")
	public String Gender;
	
	@SerializedName("City")
	public String city;
	
	@SerializedName("CityId")
	public String cityId;
	
	@SerializedName("Country")
	public String country;
	
	@SerializedName("CountryId")
	public String countryId;
	
	/**
	 * This is a boxed Integer, so it stays null when the JSON omits it; UserAdapter calls toString
	 * on it for each row it shows.
	 */
	@SerializedName("PartnersCount")
	public Integer partnersCount;
	
	@SerializedName("EventsCount")
	public Integer eventsCount;
	
	@SerializedName("IsFriend")
	public boolean isfriend;
	
	@SerializedName("Private")
	public boolean Private;
	
	@SerializedName("Premium")
	public boolean premium;
	
	@SerializedName("Free")
	public int Free;
	
	@SerializedName("Tooltip")
	public int Tooltip;
	
	@SerializedName("FacebookName")
	public String facebookName;
	
	@SerializedName("FacebookPassword")
	public String facebookPassword;
	
	public Boolean hasLocation() {
		return !Helper.nullOrEmpty(this.city);
	}
	
	public Spanned getLocation() {
		return (this.hasLocation())
				? new SpannedString(this.city + ", " + this.country)
				: Html.fromHtml("<font color='#e50c3a'>Location not set</font>");
	}
	
	public void setLocation(String city, String country) {
		this.city = city;
		this.country = country;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof User)
			return ((User)o).id.equals(this.id);
		else
			return false;
	}
}
