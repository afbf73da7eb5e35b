/*
 * Gson-mapped partner with personal details, location, images, rating and linked events, plus
 * getters that turn them into display strings. The name getters fall back to "(no name)", getAge
 * formats an age in parentheses from the birth date, getLocality builds a styled place line, and
 * equality compares ids only.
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

public class Partner implements Serializable {
	
	public static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

	@SerializedName("PartnerId")
	public String id = ZERO_ID;
	
	@SerializedName("AzetName")
	public String azetName;
	
	@SerializedName("Name")
	public String name;
	
	@SerializedName("Surname")
	public String surname;
	
	@SerializedName("Description")
	public String description;
	
	@SerializedName("DateOfInsertion")
	public Date DateOfInsertion;
	
	@SerializedName("DateOfBirth")
	public Date dateOfBirth;
	
	@SerializedName("Latitude")
	public Double latitude = 0.0;
	
	@SerializedName("Longitude")
	public Double longitude = 0.0;
	
	@SerializedName("Gender")
	public String Gender;
	
	@SerializedName("Telephone")
	public String telephone;
	
	@SerializedName("Email")
	public String email;
	
	@SerializedName("FacebookName")
	public String facebookName;
	
	@SerializedName("Events")
	public ArrayList<Event> events = new ArrayList<Event>();
	
	@SerializedName("Image")
	public String image;
	
	@SerializedName("ImageUrl")
	public String imageUrl;
	
	@SerializedName("BluredImageUrl")
	public String BluredImageUrl;
	
	@SerializedName("ImageThumbUrl")
	public String ImageThumbUrl;
	
	@SerializedName("City")
	public String city;
	
	@SerializedName("Country")
	public String country;
	
	@SerializedName("Paid")
	public Boolean Paid;
	
	@SerializedName("Rating")
	public int Rating = 0;
	
	/**
	 * Joins name and surname through Helper.joinStrings and falls back to "(no name)" when the
	 * result is null or empty.
	 */
	public String getFullName() {
		String fullName = Helper.joinStrings(this.name, this.surname);
		
		if (Helper.nullOrEmpty(fullName)) {
			return "(no name)";
		} else {
			return fullName;
		}
	}
	
	/**
	 * Returns the name if set, else the surname, else the placeholder; unlike getFullName, it
	 * never combines the two.
	 */
	public String getShortName() {
		if (!Helper.nullOrEmpty(this.name)) {
			return this.name;
		} else if (!Helper.nullOrEmpty(this.surname)) {
			return this.surname;
		} else {
			return "(no name)";
		}
	}
	
	/**
	 * Returns null when there is no birth date; otherwise returns the whole years elapsed in
	 * parentheses. For example, with a birth month of 11 and a current month of 3 thirty-four
	 * years later, the year gap is 34, but the birthday has not yet come, so the result is "(33)".
	 */
	public String getAge() {		
		if (dateOfBirth == null) {
			return null;
		}
		
		Calendar dob = Calendar.getInstance();  
        Calendar today = Calendar.getInstance();

        dob.setTime(dateOfBirth);  

        today.setTimeInMillis(System.currentTimeMillis());

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // If birthday has not occurred yet this year, subtract 1.
        if (dob.get(Calendar.MONTH) > today.get(Calendar.MONTH)  
            || (dob.get(Calendar.MONTH) == today.get(Calendar.MONTH)
            && dob.get(Calendar.DATE) > today.get(Calendar.DATE))) {
            
        	age--;
        }
        return "(" + age + ")";
	}
	
	public Boolean hasLocality() {
		return !Helper.nullOrEmpty(this.city);
	}
	
	/**
	 * Only the city decides which branch runs; the country is appended as it is, and without a
	 * city an HTML-coloured notice is shown instead.
	 */
	public Spanned getLocality() {
		return (this.hasLocality())
				? new SpannedString(this.city + ", " + this.country)
				: Html.fromHtml("<font color='#e50c3a'>Locality not set</font>");
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Partner)
			return ((Partner)o).id.equals(this.id);
		else
			return false;
	}
}
