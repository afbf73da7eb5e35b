/*
 * Base class for the app's screens: it reports start and stop to the analytics and crash-reporting
 * libraries, closes itself when no user is logged in, and asks for the PIN when the app comes back
 * into view. The static flag MyApplication.askPinOnResume links these steps: onPause sets it,
 * while onCreate and onActivityResult clear it, so moving between the app's own screens does not
 * ask for the PIN but returning from outside does. It also gives subclasses helpers to show header
 * buttons and to check server responses, either in an on-screen text or as a toast.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.data.responses.Response;
import org.fenrovik.partner.tracker.tools.Helper;

public class PTActivity extends Activity {
	
	/**
	 * Request codes for startActivityForResult; subclasses compare them in onActivityResult.
	 */
	public final static int REQ_BACK = 2;
	public final static int REQ_EDIT = 10;
	public final static int REQ_ADD = 11;
	public final static int REQ_PICK_PARTNER = 12;
	public final static int REQ_PICK_EVENT = 13;
	public final static int REQ_PICK_LOCATION = 14;
	public final static int REQ_PICK_FB = 15;
	public static final int SELECT_PHOTO = 16;
	public final static int REQ_PICK_PHONE = 17;
	
	/**
	 * Result code a child screen sets when its data changed, so the caller reloads.
	 */
	public static final int RESULT_REFRESH = 100; 
	
	public static int activitiesCnt = 0;
	
	MyApplication app;
	
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);//analytics
		BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");//bugsense
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving this screen marks that the next resume may need the PIN. When the app opens its
		// own next screen, that screen's onCreate clears the flag before its onResume runs, so no
		// PIN is asked.
		MyApplication.askPinOnResume = true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication)getApplication();
		MyApplication.askPinOnResume = false;
		
	    if (getMyApplication().getLoggedUser() == null) {
	        finish();
	    }
	}
	
	@Override
	protected void onResume() {
		// Screens opened with the "pick" extra are treated like inner screens for the PIN check
		// below.
		boolean pick = this.getIntent().getBooleanExtra("pick", false);
		super.onResume();
		ArrayList <String> activityNames = new ArrayList <String> ();
		activityNames.add("PartnersActivity");
		activityNames.add("EventsActivity");
		activityNames.add("StatsActivity");
		activityNames.add("SettingsActivity");
		
		// top-level screens only ask for the PIN when opened for picking
		if((!activityNames.contains(this.getClass().getSimpleName()) || pick) && MyApplication.askPinOnResume && Settings.isPinSet(getApplicationContext())) {
			Intent intent = new Intent(getApplicationContext(), PinActivity.class);
			startActivityForResult(intent, REQ_BACK);
		}
		// finish() does not stop this method; it only closes the screen once the lifecycle call
		// returns.
		if (getMyApplication().getLoggedUser() == null || !getMyApplication().auth) {
	        finish();
	    }
	}
	
	
	public void setTitle(String title) {
		TextView text = (TextView) findViewById(R.id.top_text);
		text.setText(title);
	}
	
	public void backClick(View view) {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void showBack() {
		findViewById(R.id.back_button).setVisibility(View.VISIBLE);
	}
	public void showEdit() {
		findViewById(R.id.edit_button).setVisibility(View.VISIBLE);
	}
	public void showDone() {
		findViewById(R.id.done_button).setVisibility(View.VISIBLE);
	}
	
	
	public MyApplication getMyApplication() {
		return (MyApplication) getApplication();
	}
	
	/**
	 * Returns true on error: a null response or null acknowledge shows the connection-failed text,
	 * and any acknowledge other than 1 shows the server's message. The layout must contain
	 * empty_text.
	 */
	public boolean isErrorAndShow(Response response) {
		boolean error = true;
		TextView emptyText = (TextView) findViewById(R.id.empty_text);
		if(response == null || response.acknowledge == null) {
			emptyText.setText(R.string.connection_failed);
			emptyText.setVisibility(View.VISIBLE);
			
		} else if (response.acknowledge != 1) {
			emptyText.setText(response.message);
			emptyText.setVisibility(View.VISIBLE);
			
		} else {
			error = false;
		}
		return error;
	}
	
	/**
	 * Same checks as isErrorAndShow, but the error is shown as a toast, so no activity or layout
	 * is needed.
	 */
	public static boolean isErrorAndToast(Context context,Response response) {
		boolean error = true;
		if(response == null || response.acknowledge == null) {
			Helper.toast(context, R.string.connection_failed);
			
		} else if (response.acknowledge != 1) {
			Helper.toast(context, response.message);
			
		} else {
			error = false;
		}
		return error;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back with a result means the app's own screen closed, so the next resume must not
		// ask for the PIN.
		MyApplication.askPinOnResume = false;
		super.onActivityResult(requestCode, resultCode, data);
			
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
}
