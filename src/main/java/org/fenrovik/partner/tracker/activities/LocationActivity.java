package org.fenrovik.partner.tracker.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.fragments.MapFragment;
import org.fenrovik.partner.tracker.tools.Helper;

/**
 * Picks a place by search or by a tap on the map and returns "city", "country", "lat" and "lon".
 * Started with an "event" extra it only shows that event's place.
 */
public class LocationActivity extends FragmentActivity implements MapFragment.MapsFragmentInterface {

	private MapFragment mf;
	private EditText search;

	/** The event to show, or null when picking. */
	private Event event;

	/** The picked place; null until one is found. */
	private Address address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);

		((TextView) findViewById(R.id.top_text)).setText("Location");
		findViewById(R.id.back_button).setVisibility(View.VISIBLE);

		search = (EditText) findViewById(R.id.search);
		search.setOnEditorActionListener(searchActionListener);

		event = (Event) getIntent().getSerializableExtra("event");

		if (event != null) {
			search.setVisibility(View.GONE);
			findViewById(R.id.find_button).setVisibility(View.GONE);
			findViewById(R.id.done_button).setVisibility(View.GONE);
		} else {
			findViewById(R.id.done_button).setVisibility(View.VISIBLE);
		}

		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			mf = new MapFragment();
			fm.beginTransaction().add(R.id.map_container, mf, "fragment_map_location").commit();
		} else {
			mf = (MapFragment) fm.findFragmentByTag("fragment_map_location");
		}
	}

	@Override
	public void mapReady() {
		if (event != null) {
			LatLng point = new LatLng(event.latitude, event.longitude);
			mf.showMarker(point, event.city, event.country);
			mf.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14));
		}
	}

	/**
	 * A tap picks the address found at that point; the event view ignores taps.
	 */
	@Override
	public void onClickMap(LatLng point) {
		if (event == null) {
			new AddressTask().execute(point);
		}
	}

	@Override
	public void showEvents() {

	}

	private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
			searchClick(v);
			return true;
		}
	};

	public void searchClick(View view) {
		Helper.hideKeyboard(getApplicationContext(), search);
		String name = search.getText().toString();
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 the blocking lookup is deprecated; this form answers on another thread.
			new Geocoder(this).getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(final List<Address> addresses) {
					runOnUiThread(new Runnable() {
						public void run() {
							showFound(first(addresses));
						}
					});
				}

				@Override
				public void onError(String message) {
					onGeocode(new ArrayList<Address>());
				}
			});
		} else {
			new SearchTask().execute(name);
		}
	}

	/** The first address of a lookup, or null when it found none. */
	private static Address first(List<Address> addresses) {
		return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
	}

	private void showFound(Address result) {
		if (result == null) {
			Helper.toast(LocationActivity.this, "Place not found");
		} else {
			address = result;
			mf.zoomToAddress(result);
			mf.addLocationOverlay(result);
		}
	}

	public void layersClick(View view) {
		mf.showLayersDialog(view);
	}

	/**
	 * Returns the picked place; a place without a city is refused.
	 */
	public void doneClick(View view) {
		if (address == null || Helper.nullOrEmpty(address.getLocality())) {
			Helper.toast(this, "Pick a place with a city");
			return;
		}

		Intent data = new Intent();
		data.putExtra("city", address.getLocality());
		data.putExtra("country", address.getCountryName());
		data.putExtra("lat", address.getLatitude());
		data.putExtra("lon", address.getLongitude());
		setResult(RESULT_OK, data);
		finish();
	}

	public void backClick(View view) {
		onBackPressed();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Finds the first place matching the typed name, before API 33.
	 */
	private class SearchTask extends AsyncTask<String, Void, Address> {

		@Override
		protected Address doInBackground(String... params) {
			try {
				return first(new Geocoder(LocationActivity.this).getFromLocationName(params[0], 1));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Address result) {
			showFound(result);
		}
	}

	/**
	 * Finds the address at a tapped point. The picked address keeps the tapped coordinates.
	 */
	private class AddressTask extends AsyncTask<LatLng, Void, Address> {

		private LatLng point;

		@Override
		protected Address doInBackground(LatLng... params) {
			point = params[0];
			try {
				return first(new Geocoder(LocationActivity.this).getFromLocation(point.latitude, point.longitude, 1));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Address result) {
			if (result == null) {
				address = null;
				Helper.toast(LocationActivity.this, "No address found here");
			} else {
				result.setLatitude(point.latitude);
				result.setLongitude(point.longitude);
				address = result;
				mf.showMarker(point, result.getAddressLine(0), result.getLocality());
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

}
