// Stand-in for Google Play services (its fused location needs the Play services app, which the
// host lacks): the fused location API handed on to the platform's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {
		private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();

		private static LocationManager manager(GoogleApiClient client) {
			return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}

		public Location getLastLocation(GoogleApiClient client) {
			// Here the last fix comes from GPS alone, not from the several sources the fused
			// provider can combine.
			return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener) {
			android.location.LocationListener platform = new android.location.LocationListener() {
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			listeners.put(listener, platform);
			// Only the fastest interval reaches GPS; the priority and the plain interval are
			// dropped, and, unlike the library, no connected client is required.
			manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0,
					platform, Looper.getMainLooper());
		}

		public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			android.location.LocationListener platform = listeners.remove(listener);
			if (platform != null)
				manager(client).removeUpdates(platform);
		}
	}
}
