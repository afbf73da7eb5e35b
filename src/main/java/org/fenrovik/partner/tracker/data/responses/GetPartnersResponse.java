/*
 * Response carrying the list of Partner objects Gson reads from the "Partners" JSON array.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.data.Partner;

public class GetPartnersResponse extends Response {
	@SerializedName("Partners")
	public ArrayList<Partner> partners;
}
