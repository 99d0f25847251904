/*
 * Holds one latitude and longitude pair, set once through the constructor and read back unchanged
 * through the two getters.
 */
package com.mirabex.tunekast3.location;

/**
 * A latitude and longitude.
 */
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
