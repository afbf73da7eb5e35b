/*
 * Gson-mapped country record pairing a country id with its description.
 */
package org.fenrovik.partner.tracker.data;

import com.google.gson.annotations.SerializedName;

public class Country {
	@SerializedName("CountryId")
	public String countryId;
	
	@SerializedName("Description")
	public String countryName;
}
