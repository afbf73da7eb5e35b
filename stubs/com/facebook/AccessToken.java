// Stand-in for the Facebook SDK AccessToken: nobody is ever signed in here.
package com.facebook;

public final class AccessToken {
	private AccessToken() {
	}

	/** Always null: nobody is signed in. */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}
}
