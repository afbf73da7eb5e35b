/*
 * Adds an event for a user when the service is started. onStartCommand reads the serialized "user"
 * extra and runs AddEventTask. The task's background step fills a new Event with the last known
 * coordinates and, when the geocoder answers, the city and country, then sends it with
 * Server.updateEvent. Back on the main thread, onPostExecute shows the outcome and, on success,
 * raises the logged user's event count and sets refreshEvents on MyApplication, before stopping
 * the service for that start.
 */
package org.fenrovik.partner.tracker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

import org.fenrovik.partner.tracker.activities.PTActivity;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.UpdateEventResponse;
import org.fenrovik.partner.tracker.tools.Helper;

/**
 * Adds an event dated now at the last known location for the "user" extra, then stops itself.
 */
public class AddEventService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so there is no binder to hand out.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		User user = (User) intent.getSerializableExtra("user");
		// startId goes with the task because stopSelf(startId) ends the service only if no later
		// start has arrived, so overlapping starts each let their own task finish.
		new AddEventTask(startId).execute(user);
		// If the process is killed, the service is not recreated and the request is not
		// redelivered.
		return START_NOT_STICKY;
	}

	/**
	 * GPS first, then network; null when neither knows a location.
	 */
	private Location getLastLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	// ---------------------------------------------------------------------------------------------

	private class AddEventTask extends AsyncTask<User, Void, UpdateEventResponse> {

		private int startId;

		public AddEventTask(int startId) {
			this.startId = startId;
		}

		@Override
		protected UpdateEventResponse doInBackground(User... params) {
			User user = params[0];
			// A new event has the current date and the zero id, so the server adds it.
			Event event = new Event();

			Location location = getLastLocation();
			// With no known location, the coordinates and place fields keep the values Event gives
			// them.
			if (location != null) {
				event.latitude = location.getLatitude();
				event.longitude = location.getLongitude();
				try {
					// At most one address is asked for; this geocoder call blocks, so it belongs
					// in the background step.
					List<Address> addresses = new Geocoder(getApplicationContext())
							.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						event.city = addresses.get(0).getLocality();
						event.country = addresses.get(0).getCountryName();
					}
				} catch (IOException e) {
					// A failed lookup only loses city and country; the coordinates set above are
					// still sent.
					e.printStackTrace();
				}
			}

			return Server.updateEvent(user, event);
		}

		@Override
		protected void onPostExecute(UpdateEventResponse response) {
			// The counters and the refresh flag change only when isErrorAndToast reports no error
			// for the response.
			if (!PTActivity.isErrorAndToast(getApplicationContext(), response)) {
				Helper.toast(getApplicationContext(), "Event added");
				((MyApplication) getApplication()).getLoggedUser().eventsCount++;
				((MyApplication) getApplication()).refreshEvents = true;
			}
			// Reached on success and on failure alike, so every start ends its own task.
			stopSelf(startId);
		}
	}

	// ---------------------------------------------------------------------------------------------

}
