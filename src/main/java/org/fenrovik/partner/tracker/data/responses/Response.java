/*
 * Base class of the responses above; Gson fills the acknowledge code and message.
 */
package org.fenrovik.partner.tracker.data.responses;

import com.google.gson.annotations.SerializedName;

public class Response {
	@SerializedName("Acknowledge")
	public Integer acknowledge;
	@SerializedName("Message")
	public String message;
}
