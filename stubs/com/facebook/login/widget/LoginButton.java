// Stand-in for the Facebook SDK LoginButton: a plain button; nobody can sign in here, so a
// click reports an error to the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
	private FacebookCallback<LoginResult> callback;

	public LoginButton(Context context) {
		super(context);
		setText("Log in with Facebook");
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setText("Log in with Facebook");
	}

	/** Kept for the API; there is no sign-in to ask them for. */
	public void setReadPermissions(String... permissions) {
	}

	public void registerCallback(CallbackManager callbackManager,
			FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		if (callback != null) {
			callback.onError(new FacebookException(
					"Facebook sign-in is not available here"));
			return true;
		}
		return handled;
	}
}
