package com.pritaria.eataxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 6: changing the driver's status. */
public class OptionsTest extends AppTestBase {

	private OptionsActivity options() throws Exception {
		loggedIn();
		// These labels are the texts the buttons must show, as checked for btnBusy and btnRecess.
		// status_time starts at 0 so the first test can see it become positive after a change.
		sp.edit().putString("active", "Free").putString("busy", "Occupied").putString("problems", "Trouble")
				.putString("recess", "On break").putLong("status_time", 0).commit();
		return start(OptionsActivity.class);
	}

	@Test
	public void aNewStatusIsSentStoredAndCloses() throws Exception {
		OptionsActivity options = options();
		assertEquals("Occupied", text(options, R.id.btnBusy));
		assertEquals("On break", text(options, R.id.btnRecess));
		click(options, R.id.btnBusy);
		waitFor(options::isFinishing);
		assertEquals(7, standIn.driver(DRIVER).status);
		assertEquals(7, sp.getInt("current_driver_status", 0));
		assertTrue(sp.getLong("status_time", 0) > 0);
		assertEquals(options.getString(R.string.status_updated_text), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSameStatusJustClosesAndAFailureKeepsTheScreen() throws Exception {
		OptionsActivity options = options();
		standIn.driver(DRIVER).status = 3;
		click(options, R.id.btnActive);
		waitFor(options::isFinishing);
		assertEquals(3, standIn.driver(DRIVER).status);

		options = start(OptionsActivity.class);
		standIn.stop();
		click(options, R.id.btnProblem);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(options.getString(R.string.unable_update), ShadowToast.getTextOfLatestToast());
		assertFalse(options.isFinishing());
		// The stored status must still read 1 after the failure, not the status of btnProblem.
		assertEquals(1, sp.getInt("current_driver_status", 0));
	}
}
