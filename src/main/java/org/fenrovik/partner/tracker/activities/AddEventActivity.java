/*
 * Starts AddEventService for the current user without a layout of its own, then closes. onCreate
 * takes one of three paths. If a PIN is stored, it first opens PinActivity and continues in
 * onActivityResult. If the application holds no user, it logs in again in the background with the
 * stored credentials. Otherwise it starts the service at once. LoginTask stores the returned user
 * in the application before starting the service, and each path ends with finish.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bugsense.trace.BugSenseHandler;

import org.fenrovik.partner.tracker.AddEventService;
import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.data.responses.LoginResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class AddEventActivity extends Activity {
	
	/**
	 * Read once in onCreate and reused by both places that start LoginTask.
	 */
	String userName;
	String userPass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");  

		userName = Settings.getUserName(getApplicationContext());
		userPass = Settings.getUserPass(getApplicationContext());
		
		if (Settings.isPinSet(getApplicationContext())) {
			
			Intent intent = new Intent(getApplicationContext(), PinActivity.class);
			// Request code 10 is the one onActivityResult checks for.
			startActivityForResult(intent, 10);
			
		} else if (getMyApplication().getLoggedUser() == null) {
			
			// Without a stored name there is nothing to log in with, so the screen closes.
			if (!Helper.nullOrEmpty(userName)) {
				new LoginTask().execute(userName, userPass);
			} else {
				Helper.toast(getApplicationContext(), "You are logged out.\nCan't add event.");
				finish();
			}
			
		} else {

			// add event
			
			Helper.toast(getApplicationContext(), "Adding event...");
			
			Intent intent = new Intent(this, AddEventService.class);
			// The service receives the user through the "user" extra, the same key LoginTask uses.
			intent.putExtra("user", getMyApplication().getLoggedUser());
			startService(intent);
			
			finish();
		}
		
	}

	// Result is "OK" after PIN verification
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result, such as backing out of the PIN screen, starts neither a login nor an
		// event and closes this screen. After the PIN, a fresh login runs even if the application
		// already holds a user.
		if (requestCode == 10 && resultCode == RESULT_OK) {
			new LoginTask().execute(userName, userPass);
		} else {
			finish();
		}
	}

	public MyApplication getMyApplication() {
		return (MyApplication) getApplication();
	}

	// ---------------------------------------------------------------------------------------------

	private class LoginTask extends AsyncTask<String, Void, LoginResponse> {

		@Override
		protected LoginResponse doInBackground(String... params) {
			// The parameters come in the order passed to execute: the name first, then the
			// password.
			String userName = params[0];
			String userPass = params[1];
			// The application's current user is passed along too; it is null on the path without a
			// PIN.
			return Server.login(((MyApplication) getApplication()).getLoggedUser(), userName, userPass);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(LoginResponse response) {
			// A null response or a missing acknowledge counts as a connection failure. Any
			// acknowledge other than 1 is a server refusal, and its message is shown.
			if ((response == null) || (response.acknowledge == null)) {
				Helper.toast(getApplicationContext(), R.string.connection_failed);
				finish();
			} else if (response.acknowledge != 1) {
				Helper.toast(getApplicationContext(), response.message);
				finish();
			} else {
				
				// add event
				
				Helper.toast(getApplicationContext(), "Adding event...");
				
				((MyApplication) getApplication()).setUser(response.user);
				
				Intent intent = new Intent(getApplicationContext(), AddEventService.class);
				intent.putExtra("user", response.user);
				startService(intent);
				
				finish();
				
			}
		}

	}

	// ---------------------------------------------------------------------------------------------

}
