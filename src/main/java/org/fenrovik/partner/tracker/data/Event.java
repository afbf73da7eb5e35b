/*
 * Gson-mapped event with a date, place, description and the partners involved, plus getters that
 * derive display values from those fields. Image getters fall back from the event's own URL to the
 * first partner that has one. The gender summary merges the partners' genders, and equality
 * compares ids only.
 */
package org.fenrovik.partner.tracker.data;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.fenrovik.partner.tracker.tools.Helper;

public class Event implements Serializable {

	public static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";
	
	@SerializedName("EventId")
	public String id = ZERO_ID;
	
	@SerializedName("Description")
	public String description;
	
	@SerializedName("Date")
	public Date date = Calendar.getInstance().getTime();
	
	@SerializedName("Latitude")
	public Double latitude = 0.0;
	
	@SerializedName("Longitude")
	public Double longitude = 0.0;
	
	@SerializedName("Partners")
	public ArrayList<Partner> partners = new ArrayList<Partner>();
	
	@SerializedName("Image")
	public String image;
	
	@SerializedName("ImageUrl")
	public String imageUrl;
	
	@SerializedName("ImageThumbUrl")
	public String ImageThumbUrl;
	
	@SerializedName("City")
	public String city;
	
	@SerializedName("Country")
	public String country;
	
	public Boolean hasLocality() {
		return !Helper.nullOrEmpty(this.city);
	}
	
	public Spanned getLocality() {
		return (this.hasLocality())
				? new SpannedString(this.city + ", " + this.country)
				: Html.fromHtml("<font color='#e50c3a'>Locality not set</font>");
	}
	
	public String getName() {
		return Helper.getDateStr(this.date);
	}
	
	/**
	 * Prefers the event's own thumbnail; if it is null or empty, returns the first non-empty
	 * partner thumbnail in list order, or null when there is none.
	 */
	public String getImageUrl() {
		
		if (Helper.nullOrEmpty(this.ImageThumbUrl)) {
			for (Partner partner: this.partners) {
				if (!Helper.nullOrEmpty(partner.ImageThumbUrl))
					return partner.ImageThumbUrl;
			}
			
			return null;
		} else {
			return this.ImageThumbUrl;
		}
	}
	
	public String getImageUrlZoom() {
		
		if (Helper.nullOrEmpty(this.imageUrl)) {
			for (Partner partner: this.partners) {
				if (!Helper.nullOrEmpty(partner.imageUrl))
					return partner.imageUrl;
			}
			
			return null;
		} else {
			return this.imageUrl;
		}
	}
	
	/**
	 * Partners with no gender are skipped. The result is empty when none has one, the shared value
	 * when all that have one agree, and "Both" as soon as two differ: for example, A, empty, A
	 * gives A, while A, B gives Both.
	 */
	public String getGender() {
		String gender = "";
		
		if (partners.size() == 0)
			return gender;
		
		for(Partner partner: partners) {
			if (Helper.nullOrEmpty(partner.Gender))
				continue;
			
			if (gender.equals(""))
				gender = partner.Gender;
			else
				if (!partner.Gender.equals(gender))
					return "Both";
		}
		
		return gender;
	}
	
	/**
	 * Two events are equal when their ids match, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Event)
			return ((Event)o).id.equals(this.id);
		else
			return false;
	}
}
