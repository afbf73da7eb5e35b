/*
 * Keeps process-wide app state: the logged-in user, a list of selected JSON user objects, refresh
 * flags and an image manager. The user field is private and changed only through setUser, which
 * writes it through to Settings and keeps auth in step with it. onCreate must run before
 * getHttpImageManager, which returns null until then.
 */
package org.fenrovik.partner.tracker;

import android.app.Application;

import httpimage.FileSystemPersistence;
import httpimage.HttpImageManager;

import java.util.List;

import org.json.JSONObject;
import org.fenrovik.partner.tracker.data.User;

public class MyApplication extends Application {
	static public final String FACEBOOK_PERMISSIONS="user_friends";
	static public final String FACEBOOK_EXTRA_FIELDS="last_name,first_name,id,name,birthday,gender";
	public boolean auth;
	public boolean refreshPartners = false;
	public boolean refreshEvents = false;
	
	/**
	 * Passing null logs out: null is also handed to Settings, the stored PIN is cleared and auth
	 * becomes false.
	 */
	public void setUser(User u){
		user = u;
		Settings
		.setLoggedUser(getApplicationContext(), user);
		
		if (u==null){
			Settings.setPin(getApplicationContext(), "");
		}
		
		auth = u!=null;
	}
	
	
	public static final String BASEDIR = "/sdcard/httpimage";
	private HttpImageManager mHttpImageManager;
	private User user = null;
	private  List<JSONObject> selectedUsers = null;
	
	public User getLoggedUser() {
		return user;
	}
	
	public List<JSONObject> getSelectedUsers() {
		return selectedUsers;
	}



	public void setSelectedUsers(List<JSONObject> selectedUsers) {
		this.selectedUsers = selectedUsers;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		
		mHttpImageManager = new HttpImageManager(HttpImageManager.createDefaultMemoryCache(), new FileSystemPersistence(BASEDIR));
	}
	
	public HttpImageManager getHttpImageManager() {
		return mHttpImageManager;
	}


	public static boolean askPinOnResume;
}
