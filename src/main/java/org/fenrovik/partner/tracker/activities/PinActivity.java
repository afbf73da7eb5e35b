/*
 * Keeps the app locked behind a stored PIN. On each editor action the typed text is compared with
 * Settings.getPin. A match hides the keyboard, clears MyApplication.askPinOnResume, returns
 * RESULT_OK and finishes; a mismatch shows a toast and empties the field. The back key is
 * swallowed, so the screen can be left only by a correct PIN or the "log in as different user"
 * link. That link clears the application's user and finishes without a result.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.tools.Helper;

public class PinActivity extends Activity {

	private EditText pinText;
		  
	private View progress;
    private View pinLayout;

	private MyApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// askPinOnResume is cleared here and again when the PIN matches.
		MyApplication.askPinOnResume=false;
		setContentView(R.layout.pin);
		app = (MyApplication) getApplication();
		progress = findViewById(R.id.progress);
        pinLayout = findViewById(R.id.pin_layout);
		pinText = (EditText) findViewById(R.id.text_pin);
		pinText.setOnEditorActionListener(pinActionListener);
		Spanned text = Html.fromHtml("<font color='#e50c3a'>Log in</font> as different user");
		TextView loginText = (TextView)findViewById(R.id.text_login_different_user);
		loginText.setText(text);
		
		// With no PIN stored the soft keyboard is kept hidden on entry; otherwise the window's
		// default input mode applies.
		if(!Settings.isPinSet(getApplicationContext())){
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		pinText.setText("");
	}
	
	/**
	 * Layout click handler: drops the logged user, then finishes with no result set, so the caller
	 * receives the default RESULT_CANCELED.
	 */
	public void loginDifferentUserClick(View view) {
		((MyApplication)getApplication()).setUser(null);
		pinText.setText("");
		finish();
	}

	/**
	 * Empty on purpose: back presses do nothing, so the PIN screen cannot be skipped with the back
	 * key.
	 */
	@Override
		  public void onBackPressed() {
		  }

	private TextView.OnEditorActionListener pinActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String pin = v.getText().toString();
			// Exact, case-sensitive string match against the stored PIN, so "0123" and "123"
			// differ.
			if(pin.equals(Settings.getPin(getApplicationContext()))) {	
				Helper.hideKeyboard(getApplicationContext(), v);
				
				MyApplication.askPinOnResume=false;
				
				Intent returnIntent = new Intent();
				setResult(RESULT_OK,returnIntent);
		        finish();
				
			} else {
				Helper.toast(getApplicationContext(), "Incorrect PIN");
				v.setText("");
			}
			// Returning true marks every editor action as handled, so the editor's default action
			// (such as moving focus) does not run.
			return true;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		progress.setVisibility(View.GONE);
		pinText.setText("");
		// Closes only when a user is set and auth is set. Otherwise it stays, with the
		// spinner hidden and the field empty.
		if(null!=app.getLoggedUser()){
			if(app.auth){
				finish();
			}
		}
	}
	
	  @Override
	  protected void onStart() {
	    super.onStart();
	    // The analytics session opens here and closes in onStop; the two calls must stay paired.
	    EasyTracker.getInstance(this).activityStart(this); 
	  }
	  @Override
	  protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);  
	  }
}
