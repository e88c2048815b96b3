/*
 * Holds one latitude and longitude pair that cannot change once built, as AppLocationProvider
 * makes from a last known location.
 */
package com.mirabex.tunekast3.location;

public class LocationPair {

	private final double latitude;
	private final double longitude;

	public LocationPair(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
