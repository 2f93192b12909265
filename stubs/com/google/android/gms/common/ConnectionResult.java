// Stand-in for Google Play services (its fused location needs the Play services app, which the
// host lacks): the outcome of a connection.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
