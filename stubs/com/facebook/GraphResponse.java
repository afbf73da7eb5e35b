// Stand-in for the Facebook SDK GraphResponse: the answer to a GraphRequest.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
	private final FacebookRequestError error;
	private final JSONObject jsonObject;

	GraphResponse(FacebookRequestError error, JSONObject jsonObject) {
		this.error = error;
		this.jsonObject = jsonObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	/** The answer's JSON, null for an error response. */
	public JSONObject getJSONObject() {
		return jsonObject;
	}
}
