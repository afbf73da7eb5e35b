// Stand-in for the BugSense crash-report SDK: only logs, sends nothing.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	public static void initAndStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void sendException(Exception e) {
		Log.w(TAG, "exception reported", e);
	}
}
