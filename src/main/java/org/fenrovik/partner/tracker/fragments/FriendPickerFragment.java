/*
 * Loads a Facebook user's taggable friends through the Graph API and hands them to PickerFragment
 * as JSON objects. loadData builds the graph path from the UserId argument, or "me", plus the
 * picker type's edge. It requests the extraFields set on the base class, and on completion either
 * reports the error or passes the "data" array to setItems. Multi-select is on unless the
 * arguments turn it off.
 */
package org.fenrovik.partner.tracker.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks friends of a Facebook user ("me" unless a UserId argument is given).
 */
public class FriendPickerFragment extends PickerFragment {

	public static final String USER_ID_BUNDLE_KEY = "com.facebook.scrumptious.widget.FriendPickerFragment.UserId";
	public static final String MULTI_SELECT_BUNDLE_KEY = "com.facebook.scrumptious.widget.FriendPickerFragment.MultiSelect";

	/**
	 * Which friends are listed; each type has its graph edge.
	 */
	public enum FriendPickerType {
		TAGGABLE_FRIENDS("/taggable_friends");

		private final String edge;

		FriendPickerType(String edge) {
			this.edge = edge;
		}
	}

	private FriendPickerType friendPickerType = FriendPickerType.TAGGABLE_FRIENDS;

	public void setFriendPickerType(FriendPickerType type) {
		this.friendPickerType = type;
	}

	@Override
	protected String getTitleText() {
		return "Select friends";
	}

	@Override
	protected boolean isMultiSelect() {
		Bundle args = getArguments();
		// No arguments, or no MultiSelect key, means multi-select.
		return args == null || args.getBoolean(MULTI_SELECT_BUNDLE_KEY, true);
	}

	/**
	 * Asks the graph for the friends with the extra fields. Loaded data is kept unless
	 * forceReload is set.
	 */
	@Override
	public void loadData(boolean forceReload) {
		// items stays null until the first response arrives, so a second call before then sends
		// another request.
		if (items != null && !forceReload) {
			return;
		}

		Bundle args = getArguments();
		String userId = (args == null) ? null : args.getString(USER_ID_BUNDLE_KEY);
		if (userId == null) {
			userId = "me";
		}

		// With no UserId argument the path is "me/taggable_friends".
		GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(),
				userId + friendPickerType.edge, new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							reportError(error.getException());
							return;
						}

						List<JSONObject> friends = new ArrayList<JSONObject>();
						JSONArray data = response.getJSONObject().optJSONArray("data");
						// A response without a data array gives an empty list, which still counts
						// as loaded data for later calls.
						if (data != null) {
							for (int i = 0; i < data.length(); i++) {
								friends.add(data.optJSONObject(i));
							}
						}
						setItems(friends);
					}
				});

		Bundle parameters = new Bundle();
		// The fields are read when the request is built, so a later setExtraFields call only
		// affects the next load.
		parameters.putString("fields", TextUtils.join(",", extraFields));
		request.setParameters(parameters);
		request.executeAsync();
	}
}
