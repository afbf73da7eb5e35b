/*
 * Serializable Gson record holding one recipient under the JSON key To.
 */
package org.fenrovik.partner.tracker.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Email implements Serializable {
	@SerializedName("To")
	public String To;
}
