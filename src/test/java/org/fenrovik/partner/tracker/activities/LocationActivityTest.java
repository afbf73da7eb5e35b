/*
 * Opens LocationActivity in three ways: from a partner edit screen to pick a place by search or
 * map tap, from an event detail screen to only show that event's place, and to switch map layers.
 * Places.answer sets what the next place lookup returns. A pick is read back from the finishing
 * picker's "city", "country", "lat" and "lon" result extras.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.Places;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.fragments.MapFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LocationActivityTest extends JobTest {

	@Test
	public void picksByTypingAndByTapRefusingAPlaceWithoutAddress() {
		LocationActivity location = fromPartnerEdit();
		// With nothing queued, the tap's lookup finds no address.
		Places.answer();
		map(location).getOnMapClickListener().onMapClick(new LatLng(1, 2));
		idle();
		assertEquals("No address found here", ShadowToast.getTextOfLatestToast());
		click(location, "Done");
		// Done without a city is refused, and the picker stays open.
		assertEquals("Pick a place with a city", ShadowToast.getTextOfLatestToast());
		assertFalse(location.isFinishing());

		Places.answer(Places.place("Main 1", "Brno", "Czechia", 49.19, 16.61));
		EditText search = location.findViewById(R.id.search);
		search.setText("Brno");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		// The search result is marked on the map with a single marker.
		assertEquals(1, map(location).getMarkers().size());
		click(location, "Done");
		// A searched place keeps its own coordinates, 49.19 and 16.61.
		assertEquals("Brno Czechia 49.19 16.61", result(location));

		location = fromPartnerEdit();
		// The answered place is at 0,0, yet the result below holds the tapped point. A tap keeps
		// its own coordinates and takes only the city and country from the lookup.
		Places.answer(Places.place("Square 2", "Olomouc", "Czechia", 0, 0));
		map(location).getOnMapClickListener().onMapClick(new LatLng(49.59, 17.25));
		idle();
		assertEquals(1, map(location).getMarkers().size());
		click(location, "Done");
		assertEquals("Olomouc Czechia 49.59 17.25", result(location));
	}

	@Test
	public void eventPlaceIsShownWithoutDone() {
		Event e = new Event();
		e.city = "Brno";
		e.country = "Czechia";
		e.latitude = 49.19;
		e.longitude = 16.61;
		e = Server.updateEvent(loggedIn(), e).event;
		EventDetailActivity detail = start(EventDetailActivity.class,
				new Intent(app(), EventDetailActivity.class).putExtra("id", e.id));
		// Tapping the locality text opens the map for the event.
		click(detail, "Brno, Czechia");
		LocationActivity location = start(LocationActivity.class, shadowOf(detail).getNextStartedActivity());

		// Show-only mode hides Done and the search field and marks just the event's place.
		assertEquals(View.GONE, location.findViewById(R.id.done_button).getVisibility());
		assertEquals(View.GONE, location.findViewById(R.id.search).getVisibility());
		assertEquals(1, map(location).getMarkers().size());
		assertEquals(new LatLng(49.19, 16.61), map(location).getMarkers().get(0).getPosition());
	}

	@Test
	public void layersDialogShowSwitchesToSatellite() {
		LocationActivity location = fromPartnerEdit();
		click(location, "Layers");
		AlertDialog layers = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing item 0 and confirming makes the map satellite, while traffic stays off.
		shadowOf(layers).clickOnItem(0);
		layers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(location).getMapType());
		assertFalse(map(location).isTrafficEnabled());
	}

	private LocationActivity fromPartnerEdit() {
		// Logs in only when nobody is logged in, so it can be called twice in one test.
		if (app().getLoggedUser() == null) {
			loggedIn();
		}
		PartnersActivity grid = start(PartnersActivity.class, tab("partners"));
		PartnerEditActivity edit = start(PartnerEditActivity.class, tapCell(grid, 0));
		// The partner form's locality field starts the picker for a result.
		edit.findViewById(R.id.text3).performClick();
		return start(LocationActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent);
	}

	private static GoogleMap map(LocationActivity location) {
		// The map is reached through the fragment tag that the activity registers for it.
		return ((MapFragment) location.getSupportFragmentManager().findFragmentByTag("fragment_map_location")).getMap();
	}

	/**
	 * Requires the picker to be finishing. lat and lon default to 0 when absent, and doubles print
	 * as Java shows them, such as 49.19.
	 */
	private static String result(LocationActivity location) {
		assertTrue(location.isFinishing());
		Intent data = shadowOf(location).getResultIntent();
		return data.getStringExtra("city") + " " + data.getStringExtra("country") + " " + data.getDoubleExtra("lat", 0) + " "
				+ data.getDoubleExtra("lon", 0);
	}
}
