/*
 * Asks for an email address and sends a password reset request through Server.resetPass on an
 * AsyncTask, showing a progress bar while it runs. The clicked flag blocks a second request while
 * one is in flight and is cleared when the response arrives. A null response, or one without
 * acknowledge, shows a connection error and allows a retry. Any other response shows the server's
 * message and closes the screen, whatever its acknowledge value.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Email;
import org.fenrovik.partner.tracker.data.responses.Response;
import org.fenrovik.partner.tracker.tools.Helper;

public class ResetPassActivity extends Activity {
	
	private TextView topText;
	EditText email;
	private ProgressBar progress;
	/**
	 * True from the click that starts a request until its response is handled; further clicks are
	 * ignored meanwhile.
	 */
	private boolean clicked = false;
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
	    setContentView(R.layout.resetpass);
	    setTitle("Reset password");
	    topText = (TextView) findViewById(R.id.top_text);
	    
	    Spanned text = Html.fromHtml("<i> Reset password </i>");
	    topText.setText(text);
	    email=(EditText) findViewById(R.id.email);
	    progress=(ProgressBar) findViewById(R.id.progressBar);
	  }

	  public void backClick(View view) {
			onBackPressed();
		}
	  
	  public void resetClick(View view) {
		  // Only a completely empty field is rejected here; whitespace or a malformed address is
		  // passed on to the server.
		  if(email.getText().toString().equals(""))
			  Helper.toast(ResetPassActivity.this, "Enter email adress.");
		  else
		  {
			  if(!clicked)
			  {
				  clicked = true;
				  
				  new AsyncTask<String, Void, Response>() {

						
						@Override
						protected Response doInBackground(String... param) {
							Email e = new Email();
							// The address is read when the background work runs and is sent as the
							// To field of an Email object.
							e.To = email.getText().toString();
							return Server.resetPass(e);
						}

						@Override
						protected void onPostExecute(Response resp) {
							// Failure keeps the activity open and resets clicked so that tapping
							// again retries; success finishes after the toast.
							if (null == resp || null == resp.acknowledge) {
								Helper.toast(ResetPassActivity.this, R.string.connection_failed);
								progress.setVisibility(View.GONE); //progressbar
								clicked=false;
							} else {
								Helper.toast(ResetPassActivity.this, resp.message);
								progress.setVisibility(View.GONE); //progressbar
								clicked=false;
								finish();
							}
						}
						@Override
						protected void onPreExecute() {
							progress.setVisibility(View.VISIBLE); //progressbar
						}
					}.execute();
			  }
		  }
	  }
}
