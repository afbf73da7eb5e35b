/*
 * Response carrying a list of City objects Gson reads from the "Cities" JSON array.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.data.City;

public class GetCitiesResponse extends Response {
	@SerializedName("Cities")
	public ArrayList<City> cities;
}
