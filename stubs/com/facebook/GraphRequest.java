// Stand-in for the Facebook SDK GraphRequest: there is no signed-in user and no Facebook
// server here, so every request answers with an error, asynchronously on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class GraphRequest {
	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;
	private Bundle parameters = new Bundle();

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath,
			Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** Posts an error response to the callback on the main looper. */
	public void executeAsync() {
		final String message = "Facebook is not available here: no user is signed in";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(new GraphResponse(new FacebookRequestError(message), null));
				}
			}
		});
	}
}
