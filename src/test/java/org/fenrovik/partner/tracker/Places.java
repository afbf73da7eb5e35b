package org.fenrovik.partner.tracker;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoder for the tests: every Geocoder the app makes answers with the places a test
 * sets (Robolectric's own shadow keeps its answers per instance, out of a test's reach).
 */
@Implements(Geocoder.class)
public class Places {

	private static List<Address> found = new ArrayList<Address>();

	public static Address place(String line, String city, String country, double lat, double lon) {
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		a.setLocality(city);
		a.setCountryName(country);
		a.setLatitude(lat);
		a.setLongitude(lon);
		return a;
	}

	/** What every lookup finds from now on; none for nothing found. */
	public static void answer(Address... places) {
		found = Arrays.asList(places);
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int max) {
		return found.subList(0, Math.min(max, found.size()));
	}

	@Implementation
	protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
		listener.onGeocode(found.subList(0, Math.min(max, found.size())));
	}
}
