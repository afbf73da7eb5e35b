/*
 * Configures the Google map on every resume, feeds it GPS fixes through the inner
 * MyLocationListener acting as its location source, and places markers: an address marker drawn
 * from an inflated layout, or one pin per located event. The host activity must implement
 * MapsFragmentInterface; onResume calls mapReady and, when showAllEvents is set, installs the
 * event info window and its click handler before calling showEvents. Each event pin stores its
 * list index as the marker snippet, which the info window callbacks use to look up the list kept
 * by addEventOverlay. onPause clears the location source that onResume sets again.
 */
package org.fenrovik.partner.tracker.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import httpimage.HttpImageManager;

import java.util.List;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.activities.EventDetailActivity;
import org.fenrovik.partner.tracker.activities.PTActivity;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.tools.Helper;

/**
 * Main managment of the Google Maps
 * 
 */
public class MapFragment extends SupportMapFragment implements
		GoogleMap.OnMapClickListener,
		GoogleMap.OnMyLocationChangeListener {

	/** The events shown on the map. */
	private List<Event> events;

	/** My Location objects. */
	MyLocationListener ml;

	/** The listener. */
	MapsFragmentInterface mListener;

	/** The map. */
	public GoogleMap googleMap;

	/** My marker object */
	private Marker customMarker;

	/**
	 * Image loader taken from the application in onResume, only when showAllEvents is set; event
	 * info windows load their pictures through it.
	 */
	private HttpImageManager mHttpImageManager;

	/**
	 * Layer flags last confirmed in showLayersDialog; they pre-check its boxes the next time it
	 * opens.
	 */
	boolean satellite = false;
	boolean traffic = false;
	/**
	 * Must be set before onResume runs for the event info window, its click handling and the
	 * showEvents callback to be installed.
	 */
	public boolean showAllEvents = false;

	/**
	 * Create a view from a layout
	 * 
	 * @param context Current context.
	 * @param v -
	 *            The view to convert
	 * @return A bitmap for the view
	 */
	public static Bitmap createDrawableFromView(Context context, View v) {
		// Renders a detached view to a bitmap: the screen size bounds measure and layout, and the
		// bitmap takes the measured size.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		// A view inflated with a null parent has no layout params, so wrap-content ones are set
		// before measuring.
		v.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// The raw pixel counts act as measure specs with zero mode bits, which is
		// MeasureSpec.UNSPECIFIED, so the view takes its natural wrap-content size.
		v.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		v.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		v.buildDrawingCache();
		// A view that measures to zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(),
				v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);

		return bitmap;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The map is fetched and reconfigured on each resume, since onPause removed the location
		// source.
		googleMap = super.getMap();
		// A new listener per resume; its constructor calls getActivity, so the fragment must be
		// attached by now.
		ml = new MyLocationListener();
		 googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.setMyLocationEnabled(true);
		// With my-location enabled, the map activates this source, which starts GPS updates and
		// forwards each fix to the map's my-location layer.
		googleMap.setLocationSource(ml);
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);

		googleMap.setOnMapClickListener(this);
		// mapReady fires before the event handlers below exist; showEvents comes only after them.
		mListener.mapReady();

		if (showAllEvents) {
			MyApplication app = (MyApplication) getActivity().getApplicationContext();
			mHttpImageManager = app.getHttpImageManager();
			// Custom window for event pins; it reads the events list by the index stored in the
			// marker snippet.
			googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

				// Defines the whole InfoWindow
				@Override
				public View getInfoWindow(Marker marker) {
					// Only markers from addEventOverlay carry a snippet; others get the default
					// window.
					if (marker.getSnippet() == null)
						return null;
					// Getting view from the layout file
					View v = getActivity().getLayoutInflater().inflate(R.layout.custom_marker_event, null);

					TextView text1 = (TextView) v.findViewById(R.id.marker_text1);
					TextView text2 = (TextView) v.findViewById(R.id.marker_text2);
					TextView text3 = (TextView) v.findViewById(R.id.marker_text3);
					

					ImageView image = (ImageView) v.findViewById(R.id.image);

					// Getting the Event object belong to the clicked marker
					int i = Integer.parseInt(marker.getSnippet());

					// Example: the pin for the third event has snippet "2", so name, partner count
					// and description all come from events.get(2).
					text1.setText((events.get(i)).getName());
					
					// Grey label followed by the partner count in bold white, built as HTML and
					// turned into a styled Spanned.
					Spanned s = Html.fromHtml("<font color='#cccccc'>Partners: </font>" 
							+ "<strong><font color='#ffffff'> " 
							+ events.get(i).partners.size() + "</strong></font>");
					
					text2.setText(s);
					

					text3.setText(events.get(i).description);

					// Events without an image URL show the empty placeholder; otherwise the loader
					// is asked for a cropped bitmap, set at once when it returns one.
					if (!Helper.nullOrEmpty(events.get(i).getImageUrl())) {
						Uri uri = Uri.parse(events.get(i)
								.getImageUrl());
						if (uri != null) {
							Bitmap b = mHttpImageManager.loadImageCrop(new HttpImageManager.LoadRequest(
											uri, image));
							if (b != null) {
								image.setImageBitmap(b);
							}
						}
					} else {
						image.setImageResource(R.drawable.grid_item_empty);
					}
					return v;

				}

				// Redraws a shown InfoWindow; contents come from getInfoWindow
				@Override
				public View getInfoContents(Marker marker) {
					// The map calls this only when getInfoWindow returned null, that is for
					// markers without a snippet; it closes and reopens an open window and returns
					// null for the default contents.
					if (marker != null && marker.isInfoWindowShown()) {
						marker.hideInfoWindow();
						marker.showInfoWindow();
					}
					return null;
				}
			});

			// Tapping an event window opens EventDetailActivity with that event as the "event"
			// extra; windows of markers without a snippet are ignored.
			googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

				@Override
				public void onInfoWindowClick(Marker marker) {
					if (marker.getSnippet() != null) {
						int i = Integer.parseInt(marker.getSnippet());
						Intent intent = new Intent(getActivity(), EventDetailActivity.class);
						intent.putExtra("event", events.get(i));
						startActivityForResult(intent, PTActivity.REQ_BACK);
					}
				}
			});
			// Called last, once the window adapter and click handler are in place.
			mListener.showEvents();
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Undoes setLocationSource from onResume; the next resume installs a fresh listener.
		googleMap.setLocationSource(null);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement MapsFragmentInterface.
		mListener = (MapsFragmentInterface) activity;
	}

	/**
	 * Callbacks to the host: mapReady on every resume after setup, onClickMap with each tapped
	 * position, showEvents on resume when showAllEvents is set.
	 */
	public interface MapsFragmentInterface {
		public void mapReady();
		public void onClickMap(LatLng pos);
		public void showEvents();
	}

	/**
	 * Pop up dialog for the layers of the maps control
	 * @param view The view.
	 */
	public void showLayersDialog(View view) {
		// Index 0 is the satellite layer and index 1 traffic; the boxes start from the saved
		// flags.
		final String[] items = { "Satelite maps", "Traffic data" };
		final boolean[] checkedItems = { satellite, traffic };

		AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle("Layers")
				.setMultiChoiceItems(items, checkedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// Only this local array changes while the dialog is open; Cancel
								// discards it, leaving map and flags as they were.
								checkedItems[which] = isChecked;
							}
						})
				.setPositiveButton("Show", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Show applies both choices to the map and then stores them as the new
						// flags.
						if (checkedItems[0]) {
							googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						} else {
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
						googleMap.setTrafficEnabled(checkedItems[1]);
						satellite = checkedItems[0];
						traffic = checkedItems[1];
					}
				}).setNegativeButton("Cancel", null).create();

		alert.show();
	}

	/**
	 * Show a selected marker on the map
	 */
	public void showMarker(LatLng markerLatLng, String street, String city) {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.custom_marker, null);

		TextView streetTxt = (TextView) v.findViewById(R.id.marker_street);
		streetTxt.setText(street);

		TextView cityTxt = (TextView) v.findViewById(R.id.marker_city);
		cityTxt.setText(city);

		// Removes all markers, event pins included, so this address marker stands alone;
		// showMarkers adds without clearing.
		googleMap.clear();
		customMarker = googleMap.addMarker(new MarkerOptions()
				.position(markerLatLng).icon(
						BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), v))));

	}

	/**
	 * Adds an address marker drawn from the custom_marker layout on top of existing markers,
	 * skipping it when no map is set.
	 */
	public void showMarkers(LatLng markerLatLng, String street, String city) {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.custom_marker, null);

		TextView streetTxt = (TextView) v.findViewById(R.id.marker_street);
		streetTxt.setText(street);

		TextView cityTxt = (TextView) v.findViewById(R.id.marker_city);
		cityTxt.setText(city);

		if (googleMap != null) {
			customMarker = googleMap.addMarker(new MarkerOptions()
				.position(markerLatLng).icon(
					BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(), v))));
		}

	}

	@Override
	public void onMapClick(LatLng point) {
		// Forwards each map tap to the host activity.
		mListener.onClickMap(point);
	}

	/**
	 * The Class MyLocationListener.
	 */
	private class MyLocationListener implements LocationListener,
			LocationSource {

		/** The listener. */
		private OnLocationChangedListener lListener;

		/** The criteria. */
		private final Criteria criteria = new Criteria();

		/** The min time. */
		private final int minTime = 5000;

		/** The min distance. */
		private final int minDistance = 5;

		/** The location manager. */
		private LocationManager locationManager;

		/**
		 * Instantiates a new my location listener.
		 */
		public MyLocationListener() {
			// Needs the fragment attached, since the location manager comes from getActivity.
			super();
			// Get the location manager
			locationManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);

			// set the criteria
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		}

		/* (non-Javadoc)
		 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
		 */
		@Override
		public void onLocationChanged(Location loc) {

			// Fixes arriving after deactivate cleared the map listener are dropped.
			if (lListener != null) {
				lListener.onLocationChanged(loc);
			}
		}

		/* (non-Javadoc)
		 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
		 */
		@Override
		public void onProviderDisabled(String provider) {

		}

		/* (non-Javadoc)
		 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		@Override
		public void onProviderEnabled(String provider) {

		}

		/* (non-Javadoc)
		 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		/* (non-Javadoc)
		 * @see com.google.android.gms.maps.LocationSource#activate(com.google.android.gms.maps.LocationSource.OnLocationChangedListener)
		 */
		@Override
		public void activate(OnLocationChangedListener listener) {
			// Keeps the map's listener, then asks the GPS provider for fixes at most every 5000 ms
			// and after 5 m of movement.
			lListener = listener;
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
		}

		/* (non-Javadoc)
		 * @see com.google.android.gms.maps.LocationSource#deactivate()
		 */
		@Override
		public void deactivate() {
			// Stops location updates and drops the map listener, so no further fixes are
			// forwarded.
			if (locationManager != null)
				locationManager.removeUpdates(ml);
			lListener = null;
		}
	}

	/**
	 * Centers the map to the given address (zoom level is selected depending of address information)
	 * 
	 * @see android.location.Address
	 * 
	 * @param address
	 *            the address
	 */
	public void zoomToAddress(Address address) {
		try {
			// GeoPoint comes from the com.google.android.maps library and holds microdegrees (48.5
			// becomes 48500000); when that class is missing at run time the NoClassDefFoundError
			// is caught and a toast shown instead of moving the camera.
			GeoPoint point = new GeoPoint((int) (address.getLatitude() * 1E6), (int) (address.getLongitude() * 1E6));
			int zoom = getZoomByAddress(address);
			googleMap.animateCamera(
					CameraUpdateFactory.newLatLngZoom(
							new LatLng(address.getLatitude(), address.getLongitude()),
									zoom));
			
		} catch (NoClassDefFoundError e) {
			Toast.makeText(getActivity(), "Not supported", 3000).show();
		}

	}

	private int getZoomByAddress(Address address) {
		if (address.getAddressLine(1) == null) { // country level
			return 6;
		} else if (address.getAddressLine(2) == null) { // city
			return 14;
		} else { // address
			return 18;
		}
	}

	/**
	 * Add multiple events overlays
	 * 
	 * @param e
	 */
	public void addEventOverlay(List<Event> e) {
		// Stores the list for the info window callbacks, adds a map_pin marker for each located
		// event and fits the camera to them with 50 px padding; existing markers are kept.
		Integer i = 0;
        Boolean included = false;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		events = e;
		while (i < e.size()) {
			Event event = e.get(i);
			// Only events with a place get a marker and widen the bounds; one without has 0 and 0.
			if (event.latitude != 0 || event.longitude != 0) {
				included = true;
	            bounds.include(new LatLng(event.latitude, event.longitude));
				// The snippet is the event's position in the full list, skipped events included;
				// for A at 0,0 followed by located B and C the pins get "1" and "2", matching
				// events.get.
				googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(event.latitude, event.longitude))
						.snippet(i.toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
			}
			i++;
		}

		// included guards bounds.build(), which throws IllegalStateException when no point was
		// added, as when every event sits at 0,0.
		if (e.size() > 0 && googleMap != null && included) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
		}
	}
	
	
	/**
	 * Adds the location overlay.
	 * 
	 * @param address
	 *            the address
	 */
	public void addLocationOverlay(Address address) {

		// Only addresses with a first line get a marker; a missing second line becomes an empty
		// city text.
		String street = address.getAddressLine(0);
		if (street != null) {
			String city = address.getAddressLine(1);
			if (city == null) {
				city = "";
			}

			addLocationOverlay(address, street, city);
		}
	}

	/**
	 * Adds the location overlay as a marker at the address position.
	 * 
	 * @param address
	 *            the address
	 */
	private void addLocationOverlay(Address address, String street, String city) {
		// Goes through showMarkers, so earlier markers stay on the map.
		LatLng markerLatLng = new LatLng(address.getLatitude(), address.getLongitude());
		showMarkers(markerLatLng, street, city);
	}

	/**
	 * Required by OnMyLocationChangeListener and left empty; fixes reach the map through
	 * MyLocationListener.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		
	}
	
	
}
