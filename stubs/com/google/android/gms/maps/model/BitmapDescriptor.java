// Stand-in for the Maps SDK BitmapDescriptor: an opaque marker icon (nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
