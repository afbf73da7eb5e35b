/*
 * Gson-mapped city record linking a city id and its description to a country id.
 */
package org.fenrovik.partner.tracker.data;

import com.google.gson.annotations.SerializedName;

public class City {
	@SerializedName("Description")
	public String cityName;
	
	@SerializedName("CountryId")
	public String countryId;

	@SerializedName("CityId")
	public String id;
}
