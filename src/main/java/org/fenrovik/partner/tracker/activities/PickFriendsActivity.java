/*
 * Hosts a friend picker fragment for choosing Facebook taggable friends and hands the selection
 * back through the application object, not through the result intent. The caller fills the intent
 * with populateParameters, and its extras become the fragment's arguments on first creation; a
 * recreated activity reuses the fragment that the manager restored. Data is loaded on every start,
 * and load or picker errors are shown as a toast.
 */
package org.fenrovik.partner.tracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.Arrays;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.fragments.FriendPickerFragment;
import org.fenrovik.partner.tracker.fragments.PickerFragment;

public class PickFriendsActivity extends FragmentActivity {

	FriendPickerFragment friendPickerFragment;

	/**
	 * Puts the user id, multi-select and title-bar flags in the intent under the keys that
	 * onCreate forwards, with the other extras, as the fragment's arguments.
	 */
	public static void populateParameters(Intent intent, String userId,
			boolean multiSelect, boolean showTitleBar) {
		intent.putExtra("com.facebook.scrumptious.widget.FriendPickerFragment.UserId",
				userId);
		intent.putExtra("com.facebook.scrumptious.widget.FriendPickerFragment.MultiSelect",
				multiSelect);
		intent.putExtra("com.facebook.scrumptious.widget.PickerFragment.ShowTitleBar",
				showTitleBar);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        FacebookSdk.sdkInitialize(getApplicationContext());
		BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.pick_friends_activity);

		FragmentManager fm = getSupportFragmentManager();
		// Only a fresh start creates and adds the fragment; after recreation the manager has
		// already restored it, and adding another would duplicate it.
		if (savedInstanceState == null) {
			// First time, set up user interface.
			Bundle args = getIntent().getExtras();

			friendPickerFragment = new FriendPickerFragment();
			friendPickerFragment.setArguments(args);

			// Profile fields requested for each friend listed by the picker.
			String[] strings = "last_name,first_name,id,name,birthday,gender"
					.split(",");
			friendPickerFragment.setExtraFields(Arrays.asList(strings));
			friendPickerFragment
					.setFriendPickerType(FriendPickerFragment.FriendPickerType.TAGGABLE_FRIENDS);

			fm.beginTransaction().add(R.id.friend_picker_fragment, friendPickerFragment)
					.commit();
		} else {
			// Use the current friend picker
			friendPickerFragment = (FriendPickerFragment) fm
					.findFragmentById(R.id.friend_picker_fragment);
		}

		// Set the listener to handle errors
		friendPickerFragment.setOnErrorListener(new PickerFragment.OnErrorListener() {
			@Override
			public void onError(PickerFragment fragment, FacebookException error) {
				PickFriendsActivity.this.onError(error);
			}
		});
		friendPickerFragment
				.setOnDoneButtonClickedListener(new PickerFragment.OnDoneButtonClickedListener() {
					@Override
					public void onDoneButtonClicked(PickerFragment fragment) {
						MyApplication application = (MyApplication) PickFriendsActivity.this
								.getApplication();
						// The selection goes into MyApplication and the result carries no data, so
						// the caller must read it from there after RESULT_OK.
						application.setSelectedUsers(friendPickerFragment.getSelection());
						setResult(RESULT_OK, null);
						finish();
					}
				});
	}

	private void onError(Exception error) {
		String text = "Exception: " + error.getMessage();
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// Runs on each start, including on return to the activity; any exception becomes a
			// toast instead of ending the activity.
			friendPickerFragment.loadData(false);
		} catch (Exception ex) {
			onError(ex);
		}
	}
}
