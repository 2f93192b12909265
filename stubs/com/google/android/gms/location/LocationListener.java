// Stand-in for Google Play services (its fused location needs the Play services app, which the
// host lacks): receives each new location.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
