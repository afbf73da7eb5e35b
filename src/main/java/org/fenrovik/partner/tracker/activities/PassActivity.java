/*
 * Lets the logged user change their password: three fields are checked locally, then
 * UpdatePassTask sends the new value to the server and, once the server acknowledges it, stores it
 * in the in-memory user and the application. Any text edit marks the form as changed, so leaving
 * with Back asks for confirmation first.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.Response;
import org.fenrovik.partner.tracker.tools.Helper;

public class PassActivity extends PTActivity implements CompoundButton.OnCheckedChangeListener,
		TextWatcher {

	private TextView text1;
	private TextView text2;
	private User user;
	private User newUser;
	/**
	 * Set by any edit; makes onBackPressed ask before discarding the form.
	 */
	private boolean changed = false;
	private View progress;
	String NewPass;
	private TextView textOld;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		setTitle("Change password");
		textOld = (TextView) findViewById(R.id.textOld);
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		progress = findViewById(R.id.progress);
		user = getMyApplication().getLoggedUser();
		text1.addTextChangedListener(this);
		text2.addTextChangedListener(this);
	}

	/**
	 * The checks run in order: all three fields filled, old password equal to the stored one, new
	 * password and repeat matching. Only then is the request sent, with NewPass kept in a field
	 * for the task to read.
	 */
	public void ChangePassClick(View v) {
		NewPass = text1.getText().toString();
		String check = text2.getText().toString();
		String old = textOld.getText().toString();
		if (Helper.nullOrEmpty(NewPass) || Helper.nullOrEmpty(old) || Helper.nullOrEmpty(check))
			Helper.toast(this, "Fill in all passwords.");
		else if (!old.equals(user.password))
			Helper.toast(this, "Old password is incorrect");
		else if (!NewPass.equals(check))
			Helper.toast(this, "Passwords do not match");
		else
			new UpdatePassTask().execute();
	}

	@Override
	public void onBackPressed() {
		if (changed) {
			new AlertDialog.Builder(this)
					.setMessage("Close without saving?")
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									PassActivity.this.finish();
								}
							}).setNegativeButton("No", null).create().show();
		} else
			super.onBackPressed();
	}

	/**
	 * Shows the progress view while Server.setPassword runs off the main thread, then hides it and
	 * toasts any error.
	 */
	private class UpdatePassTask extends AsyncTask<Void, Void, Response> {

		@Override
		protected Response doInBackground(Void... params) {
			return Server.setPassword(user, NewPass);
		}

		@Override
		protected void onPostExecute(Response response) {
			progress.setVisibility(View.GONE);
			isErrorAndToast(getApplicationContext(), response);
			// Only acknowledge 1 counts as success; any other response leaves the stored password
			// unchanged and keeps the screen open.
			if (response != null && response.acknowledge == 1) {
				user.password = NewPass;
				getMyApplication().setUser(user);
				Helper.toast(PassActivity.this, "Password has been changed");
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		changed = true;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Fires for edits in either new-password field, since both register this activity as their
		// watcher.
		changed = true;
	}
}
