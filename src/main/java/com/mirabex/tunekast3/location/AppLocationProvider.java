package com.mirabex.tunekast3.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.axhive.logging.LogFactory;

/**
 * The app's view of the device's location, through Android's LocationManager.
 */
public class AppLocationProvider {

	private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	private final Context context;

	public AppLocationProvider(Context context) {
		this.context = context;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isAnyLocationProviderEnabled() {
		for (String provider : PROVIDERS) {
			if (getLocationManager().isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the last location of the first enabled provider that knows one, GPS first, or null.
	 */
	public LocationPair getLastestLocationPair() {
		for (String provider : PROVIDERS) {
			try {
				if (getLocationManager().isProviderEnabled(provider)) {
					Location location = getLocationManager().getLastKnownLocation(provider);
					if (location != null) {
						return new LocationPair(location.getLatitude(), location.getLongitude());
					}
				}
			} catch (SecurityException e) {
				LogFactory.get().e(AppLocationProvider.class, "No permission for " + provider, e);
			}
		}
		return null;
	}

	/**
	 * Opens the system's location settings.
	 *
	 * @return false when no settings screen could be opened.
	 */
	public boolean launchGPSOptions() {
		try {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			LogFactory.get().e(AppLocationProvider.class, "Can't open location settings", e);
			return false;
		}
	}
}
