/*
 * Keeps the logged-in user's name and password, an optional PIN and a video flag in one private
 * SharedPreferences file. Each getter and setter opens that file by name, so there is no cached
 * state. Setters write through commit, which stores the value before returning.
 */
package org.fenrovik.partner.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.tools.Helper;

public class Settings {

	private static final String SETTINGS_NAME = "ptracker.cfg";

	private static final String USER_NAME = "user_name";
	private static final String USER_PASS = "user_pass";

	private static final String USER_PIN = "user_pin";
	private static final String SHOW_VIDEO = "show_video";

	
	/**
	 * Passing null logs the user out by storing empty strings for both name and password.
	 */
	public static void setLoggedUser(Context context, User user) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		
		editor.putString(USER_NAME, user != null ? user.name : "");
		editor.putString(USER_PASS, user != null ? user.password : "");
		editor.commit();
	}

	public static boolean isUserLogged(Context context) {
		// Logged-in state depends only on a non-empty stored name. The password is not looked at,
		// so an empty password still counts as logged in.
		return !Helper.nullOrEmpty(getUserName(context));
	}

	public static String getUserName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		// Returns "" when no name has ever been stored or after a logout.
		return preferences.getString(USER_NAME, "");
	}
	public static String getUserPass(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		return preferences.getString(USER_PASS, "");
	}

	public static void setPin(Context context, String pin) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		// Storing null or "" makes isPinSet return false, which clears the PIN.
		editor.putString(USER_PIN, pin);
		editor.commit();
	}
	
	public static boolean isPinSet(Context context) {
		return !Helper.nullOrEmpty(getPin(context));
	}
	
	public static boolean showVideo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		// Defaults to true, so video is shown until it is turned off explicitly.
		return preferences.getBoolean(SHOW_VIDEO, true);
	}
	
	public static void setShowVideo(Context context, boolean show) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(SHOW_VIDEO, show);
		editor.commit();
	}

	public static String getPin(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		
		// Returns "" when no PIN has been set.
		return preferences.getString(USER_PIN, "");
	}
	

}
