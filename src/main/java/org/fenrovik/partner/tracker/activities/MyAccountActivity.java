/*
 * Form for editing the logged-in user's e-mail, gender and location and saving them to the server.
 * onCreate fills the form from the MyApplication user and seeds newUser with its city, country and
 * gender. The edit handlers change only newUser and set the changed flag. saveChangesClick sends
 * both objects through UpdateUserTask, and onBackPressed asks before discarding unsaved edits.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.UpdateUserResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class MyAccountActivity extends PTActivity implements CompoundButton.OnCheckedChangeListener,
		TextWatcher {

	private TextView text1;
	private TextView text2;
	private TextView text3;
	private View progress;
	private boolean changed = false;
	private User user;
	private User newUser;

	private ImageView maleBtn; 
	private ImageView femaleBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_account);
		setTitle("My account");

		maleBtn = (ImageView) findViewById(R.id.btnMale);
		femaleBtn = (ImageView) findViewById(R.id.btnFemale);

		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		progress = findViewById(R.id.progress);
		// The name is shown, but no listener watches it and it is not part of the update.
		text2.setText(getMyApplication().getLoggedUser().name);
		user = getMyApplication().getLoggedUser();
		// newUser copies the editable fields except e-mail, which saveChangesClick fills from the
		// text field.
		newUser = new User();
		newUser.city = user.city;
		newUser.country = user.country;
		newUser.Gender = user.Gender;

		text1.setText(user.email);
		text3.setText(user.getLocation());

		// Any non-null value other than F shows male as active; a null gender leaves both buttons
		// with their layout backgrounds.
		if (user.Gender != null){

			if (user.Gender.equals("F")) {
				maleBtn.setBackgroundResource(R.drawable.male_inactive);
				femaleBtn.setBackgroundResource(R.drawable.female);

			} else {
				maleBtn.setBackgroundResource(R.drawable.male);
				femaleBtn.setBackgroundResource(R.drawable.female_inactive);
			}
		}

		// Listeners are attached after the fields are filled, so the initial text does not set
		// changed.
		text1.addTextChangedListener(this);
		text3.addTextChangedListener(this);
	}

	/**
	 * Does nothing unless something was edited; an empty e-mail stops the save with a message.
	 */
	public void saveChangesClick(View v) {

		if (changed) {
			String mail = text1.getText().toString();

			if (Helper.nullOrEmpty(mail)) {
				Helper.toast(MyAccountActivity.this, "Enter your e-mail");
			} else {

				newUser.email = mail;
				new UpdateUserTask().execute();
			}
		}

	}

	@Override
	public void onBackPressed() {

		if (changed) {
			DialogInterface.OnClickListener onYesClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			};

			new AlertDialog.Builder(this).setMessage("Close without saving?")
					.setPositiveButton("Yes", onYesClickListener)
					.setNegativeButton("No", null).create().show();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		changed = true;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		changed = true;
	}

	private class UpdateUserTask extends
			AsyncTask<Void, Void, UpdateUserResponse> {
		@Override
		protected UpdateUserResponse doInBackground(Void... params) {
			// Sends the current user and the edited copy; the call runs off the main thread.
			return Server.updateUser(user, newUser);
		}

		@Override
		protected void onPostExecute(UpdateUserResponse response) {
			progress.setVisibility(View.GONE);

			// An error is shown as a toast and keeps the screen and the local user as they were, so
			// the edits can be saved again.
			if (isErrorAndToast(getApplicationContext(), response))
				return;

			// The shared user object takes the new values only once the server has them.
			user.email = newUser.email;
			user.Gender = newUser.Gender;
			user.city = newUser.city;
			user.country = newUser.country;
			getMyApplication().setUser(user);
			finish();

		}

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}
	}

	public void setMale(View v) {
		maleBtn.setBackgroundResource(R.drawable.male);
		femaleBtn.setBackgroundResource(R.drawable.female_inactive);
		// Calling equals on the constant makes a null gender count as different; for example, a
		// user already M tapping male leaves changed false.
		if (!"M".equals(user.Gender))
			changed = true;
		newUser.Gender = "M";

	}

	public void setFemale(View v) {
		femaleBtn.setBackgroundResource(R.drawable.female);
		maleBtn.setBackgroundResource(R.drawable.male_inactive);
		if (!"F".equals(user.Gender))
			changed = true;
		newUser.Gender = "F";

	}

	public void locationClick(View v) {
		Intent i = new Intent(this, LocationActivity.class);
		startActivityForResult(i, REQ_PICK_LOCATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful location pick is used. text3 is updated only when the new pair forms a
		// location, but the edit counts either way, and setText also fires the watcher on text3.
		if ((resultCode == RESULT_OK) && (requestCode == REQ_PICK_LOCATION)) {
			newUser.city = data.getStringExtra("city");
			newUser.country = data.getStringExtra("country");
			if (newUser.hasLocation())
				text3.setText(newUser.getLocation());
			changed = true;
		}
	}
}
