/*
 * Checks AutoService against the server. After a login and a HomeActivity start, the test builds
 * the service from the intent the home screen started, then moves the simulated GPS. It expects
 * the position to reach the server's record for driver 7 and the queue and job counts to land in
 * the prefs. An offer from the server should open NewJobActivity and set status 5, once per offer
 * until job_status is cleared.
 */
package com.pritaria.eataxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.pritaria.eataxidriver.service.AutoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Job 4: the position reports and the job offers. */
public class AutoServiceTest extends AppTestBase {

	/**
	 * simulateLocation passes the fix to the listeners registered with the shadow LocationManager,
	 * stamped with the current time.
	 */
	private void moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** The service as the host builds it from the intent that HomeActivity starts. */
	private ServiceController<AutoService> startService() throws Exception {
		loggedIn();
		start(HomeActivity.class);
		// The host only records HomeActivity's request to start the service, so the test builds
		// the service itself from that intent; clearing started activities leaves nextStarted() to
		// see only what the service opens.
		Intent intent = shadowOf(app).getNextStartedService();
		shadowOf(app).clearNextStartedActivities();
		// startCommand(0, 1) passes no flags and start id 1.
		return Robolectric.buildService(AutoService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void positionIsReportedAndAnAssignedJobOpensTheNewJobScreen() throws Exception {
		moveTo(1.5, 2.5);
		ServiceController<AutoService> service = startService();
		// Waits until the server holds the first position and completed_jobs has been written,
		// with -1 meaning not yet written.
		waitFor(() -> "1.5".equals(standIn.driver(DRIVER).latitude) && sp.getInt("completed_jobs", -1) != -1);
		assertEquals("2.5", standIn.driver(DRIVER).longitude);
		assertEquals("1.5", sp.getString("lat", null));
		assertEquals("1", sp.getString("queue_pos", null));
		assertEquals("1", sp.getString("queue_total", null));
		assertEquals(0, sp.getInt("completed_jobs", -1));

		moveTo(3.5, 4.5);
		// Four seconds of looper time let the next periodic report go out with the new fix.
		after(4);
		waitFor(() -> "3.5".equals(standIn.driver(DRIVER).latitude));

		long before = sp.getLong("status_time", 0);
		// The offer is expected to be picked up within the next four seconds of looper time.
		standIn.offer(DRIVER, "5 Oak Street", "Oak Hall", "", "Regular", "5551234");
		after(4);
		assertEquals(NewJobActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(5, sp.getInt("current_driver_status", 0));
		assertTrue(sp.getLong("status_time", 0) >= before);
		service.destroy();
	}

	@Test
	public void theNewJobScreenOpensOncePerOffer() throws Exception {
		ServiceController<AutoService> service = startService();
		standIn.offer(DRIVER, "5 Oak Street");
		assertEquals(NewJobActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Nulling the latitude shows when the next report reaches the server, proving that a cycle
		// ran while the same offer was still pending.
		standIn.driver(DRIVER).latitude = null;
		after(4);
		waitFor(() -> standIn.driver(DRIVER).latitude != null);
		idle();
		// No second NewJobActivity start for an offer already shown.
		assertNull(shadowOf(app).getNextStartedActivity());

		// The new job screen clears the flag once the offer is answered; the next offer opens it again.
		sp.edit().putBoolean("job_status", false).commit();
		after(4);
		assertEquals(NewJobActivity.class.getName(), nextStarted().getComponent().getClassName());
		service.destroy();
	}
}
