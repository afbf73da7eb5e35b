/*
 * Response carrying a list of Country objects Gson reads from the "Countries" JSON array; null
 * when absent.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.data.Country;

public class GetCountriesResponse extends Response {
	@SerializedName("Countries")
	public ArrayList<Country> countries;
}
