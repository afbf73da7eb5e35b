// Stand-in for the Facebook SDK entry point: there is no Facebook here, so set-up only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		Log.d("FacebookSdk", "initialized (stand-in, no sign-in available)");
	}
}
