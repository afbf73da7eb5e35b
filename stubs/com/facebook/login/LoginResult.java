// Stand-in for the Facebook SDK LoginResult: never made here, since nobody can sign in.
package com.facebook.login;

public final class LoginResult {
	private LoginResult() {
	}
}
