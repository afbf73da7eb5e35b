/*
 * Settings screen that opens the lock, account, password and Facebook sub-screens, logs out, plays
 * a tutorial video and sells a one-time "privacy" in-app item. onCreate binds the in-app billing
 * service only for users who are not yet private. HideMeClick uses that binding to launch the
 * purchase with request code 1005, and onActivityResult turns a successful result into
 * setPrivacy(true), which stores the flag locally and sends the user to the server. A picked
 * location follows a similar path through UpdateCurrentLocationTask. Both background tasks show
 * and hide the shared progress view.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;

import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.Settings;
import org.fenrovik.partner.tracker.data.responses.UpdateUserResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class SettingsActivity extends PTActivity {

	// *** _iap ****
	IInAppBillingService mService;

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	// *** iap_ ***

	Dialog dialog;

	/**
	 * Cached copy of the logged user's Private flag; it decides whether billing is bound in
	 * onCreate, unbound in onDestroy and offered in HideMeClick.
	 */
	boolean Private;

	// *** _video ***

	private VideoView mVideoView;

	// *** video_ ***

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Must be set here because both background tasks change its visibility in their callbacks.
		progress = findViewById(R.id.progress);

		Private = getMyApplication().getLoggedUser().Private;

		if (!Private) {
			// *** _iap ***

			Context ctx = getApplicationContext();
			Intent serviceIntent = new Intent(
					"com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Bound through the application context, and onDestroy unbinds through that same
			// context.
			ctx.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

			// *** iap_ ***
		}

	}

	public void lockClick(View v) {
		Intent intent = new Intent(this, LockConfigActivity.class);
		startActivityForResult(intent, REQ_BACK);
	}

	public void accountClick(View v) {
		Intent intent = new Intent(this, MyAccountActivity.class);
		startActivityForResult(intent, REQ_BACK);
	}

	public void passwordClick(View v) {
		Intent intent = new Intent(this, PassActivity.class);
		startActivityForResult(intent, REQ_BACK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both branches require RESULT_OK, so a cancelled picker or purchase changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_PICK_LOCATION) {
				String city = data.getStringExtra("city");
				String country = data.getStringExtra("country");
				new UpdateCurrentLocationTask().execute(city, country);
			}

			// 1005 is the request code HideMeClick passes to startIntentSenderForResult; a
			// RESPONSE_CODE of 0, the billing success code, enables privacy.
			if (requestCode == 1005) {

				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

				if (resultCode == RESULT_OK && responseCode == 0) {
					setPrivacy(true);
				} else {
					Toast.makeText(this, "You've already bought this.", 500)
							.show();
				}
			}
		}

	}

	/**
	 * The shared user object and the local cache are changed before the request starts, so the
	 * screen treats the user as private whatever the server replies. The logged user is passed as
	 * both arguments of updateUser.
	 */
	public void setPrivacy(boolean b) {
		getMyApplication().getLoggedUser().Private = b;
		Private = b;

		new AsyncTask<Void, Void, UpdateUserResponse>() {
			@Override
			protected UpdateUserResponse doInBackground(Void... params) {
				return Server.updateUser(getMyApplication().getLoggedUser(),
						getMyApplication().getLoggedUser());
			}

			@Override
			protected void onPostExecute(UpdateUserResponse result) {
				progress.setVisibility(View.GONE);
				isErrorAndToast(getApplicationContext(), result);
			}

			@Override
			protected void onPreExecute() {
				progress.setVisibility(View.VISIBLE);
			}
		}.execute();
	}

	public void facebookClick(View v) {
		Intent intent = new Intent(this, FbSettingsActivity.class);
		startActivityForResult(intent, REQ_BACK);
	}

	public void logoutClick(View v) {
		// Logging out only clears the application's user and closes this screen; nothing is sent
		// to the server here.
		new AlertDialog.Builder(this).setMessage("Logout?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getMyApplication().setUser(null);
						finish();
					}
				}).setNegativeButton("No", null).create().show();
	}

	// *** _video ***

	public void videoClick(View v) {
		// A new dialog is built on each tap and stored in the field that the skip button and the
		// completion handler cancel.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_video);
		dialog.setCancelable(true);

		Button skip = (Button) dialog.findViewById(R.id.skip);

		mVideoView = (VideoView) dialog.findViewById(R.id.video);
		String file = "https://media.example/video/tutorial.mp4";
		Uri videoUri = Uri.parse(file);
		mVideoView.setVideoURI(videoUri);
		mVideoView.setZOrderOnTop(true);
		mVideoView.start();

		dialog.show();

		// Back press, the skip button and the end of playback all close through cancel, so this
		// listener is the one place that stops playback and hides the keyboard.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mVideoView.stopPlayback();
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});

		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer vmp) {
				Handler handler = new Handler();
				// Keeps the finished video on screen for 2000 ms before closing the dialog.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.cancel();
					}
				}, 2000);

			}
		});

		// The tutorial counts as seen as soon as the dialog opens, not when playback finishes.
		Settings.setShowVideo(getApplicationContext(), false);
	}
	
	/**
	 * Asks billing API version 3 for a buy intent for the product "privacy" with payload "hideMe"
	 * and launches it with request code 1005 so onActivityResult receives the outcome. A null
	 * BUY_INTENT ends the tap silently; send and remote errors are shown as a toast.
	 */
	public void HideMeClick(View v){
		if (!Private) {
			try {
				String developerPayload = "hideMe";

				Bundle buyIntentBundle = mService.getBuyIntent(3,
						getPackageName(), "privacy", "inapp", developerPayload);
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");

				if (pendingIntent != null) {
					try {
						startIntentSenderForResult(
								pendingIntent.getIntentSender(), 1005,
								new Intent(), Integer.valueOf(0),
								Integer.valueOf(0), Integer.valueOf(0));
					} catch (IntentSender.SendIntentException e) {
						Helper.toast(getApplication(), e.getMessage());
						e.printStackTrace();
					}
				}
			} catch (RemoteException e) {
				Helper.toast(getApplication(), e.getMessage());
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "You've already bought this.", 500).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unbindService throws IllegalArgumentException when the connection is not registered, and
		// that case is ignored.
		if (!Private && mServiceConn != null) {
			try{
				getApplicationContext().unbindService(mServiceConn);
			} catch (IllegalArgumentException e){
				// ignore
			}
		}
	}

	/**
	 * Sends the picked city and country to Server.setLocality off the UI thread and applies them
	 * to the logged user only when isErrorAndToast reports no error.
	 */
	private class UpdateCurrentLocationTask extends
			AsyncTask<String, Void, UpdateUserResponse> {
		private String city, country;

		@Override
		protected UpdateUserResponse doInBackground(String... params) {

			// Kept in fields because onPostExecute receives only the response; params[0] is the
			// city and params[1] the country, in the order onActivityResult passes them.
			city = params[0];
			country = params[1];
			return Server.setLocality(getMyApplication().getLoggedUser(), city,
					country);
		}

		@Override
		protected void onPostExecute(UpdateUserResponse result) {
			progress.setVisibility(View.GONE);
			if (!isErrorAndToast(SettingsActivity.this, result)) {
				getMyApplication().getLoggedUser().setLocation(city, country);
				// The ids come from the server's reply, so result.user must be present on success.
				getMyApplication().getLoggedUser().cityId = result.user.cityId;
				getMyApplication().getLoggedUser().countryId = result.user.countryId;
			}

		}

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}
	}

	private View progress;

}
