package org.fenrovik.partner.tracker.tools.location;

import android.location.Address;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * This is OverlayItem with an address.
 * That is extended OverlayItem object, which is part of google maps.
 * 
 *
 */
public class MyOverlayItem extends OverlayItem{
	/**
	 * Holds the constructor's address as given, with no null check, and callers may reassign it.
	 */
	public Address address;
	public MyOverlayItem(GeoPoint point, Address adr, String title,
			String snippet) {
		super(point, title, snippet);
		address = adr;
	}
    

}
