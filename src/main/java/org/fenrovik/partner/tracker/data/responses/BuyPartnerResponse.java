/*
 * Response carrying the Partner object Gson reads from the "Partner" JSON key.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

import org.fenrovik.partner.tracker.data.Partner;

public class BuyPartnerResponse extends Response {
	@SerializedName("Partner")
	public Partner partner;
}
