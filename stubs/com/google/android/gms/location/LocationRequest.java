// Stand-in for Google Play services (its fused location needs the Play services app, which the
// host lacks): how often locations are wanted.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	private long fastestInterval;

	/** The platform's GPS provider takes only the fastest interval, so the others are not kept. */
	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}
}
