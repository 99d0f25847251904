package com.mirabex.tunekast3.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The phone's location, read from Android's LocationManager.
 */
public class LocationHelper {
	private final Context context;
	private final LocationManager locationManager;

	public LocationHelper(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isAnyLocationProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * The newest last known location of the enabled providers, or null when none has one.
	 */
	public LocationPair getLatestLocationPair() {
		Location latest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (latest == null || location.getTime() > latest.getTime())) {
				latest = location;
			}
		}
		return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
	}

	/**
	 * Opens the location settings; false when the phone has no such screen.
	 */
	public boolean launchGPSOptions() {
		try {
			context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			return true;
		} catch (ActivityNotFoundException ex) {
			return false;
		}
	}
}
