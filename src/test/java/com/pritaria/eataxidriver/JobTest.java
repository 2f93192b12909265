/*
 * Covers the job screens against the server. offeredJob has the server offer a job to driver 7,
 * sets status ASSIGNED and opens NewJobActivity. acceptedJob also accepts the offer on the server
 * by SOAP and builds the PositiveActivity intent with the job's extras. The tests follow accept,
 * busy and failed accept on the new job screen, then the details, call, map and positive buttons
 * on the job screen. They also cover the finish confirmation, going back, and cancellation when
 * the status returns to ACTIVE.
 */
package com.pritaria.eataxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.pritaria.eataxidriver.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7, 8 and 9: a new job, the job in progress and its end. */
public class JobTest extends AppTestBase {

	/** A job the dispatcher offered and the driver accepted, as the new job screen leaves it. */
	private Intent acceptedJob(String telephone) throws Exception {
		loggedIn();
		standIn.offer(DRIVER, "5 Oak Street", "Oak Hall", "Ring twice", "VIP", telephone);
		// Accepts directly on the server, so the server's record is in the accepted state without
		// going through NewJobActivity.
		soap("UpdateJobStatus", "intDriver", DRIVER, "intJobStatus", Utils.JobStatus.ACCEPT.getJobStatus());
		sp.edit().putInt("current_driver_status", Utils.Status.ACCEPTED.getStatus()).commit();
		// The extras keys match those that the accept test reads from the intent NewJobActivity
		// starts.
		return new Intent(app, PositiveActivity.class).putExtra("address1", "5 Oak Street").putExtra("addressname", "Oak Hall")
				.putExtra("comments", "Ring twice").putExtra("customerType", "VIP").putExtra("telephone", telephone);
	}

	/** A job the dispatcher offered, on the new job screen that the service opens for it. */
	private NewJobActivity offeredJob(String... details) throws Exception {
		loggedIn();
		standIn.offer(DRIVER, details);
		sp.edit().putInt("current_driver_status", Utils.Status.ASSIGNED.getStatus()).commit();
		return start(NewJobActivity.class);
	}

	@Test
	public void acceptingANewJobStoresItAndOpensTheJobScreen() throws Exception {
		NewJobActivity newJob = offeredJob("5 Oak Street", "Oak Hall", "Ring twice", "VIP", "5551234");
		// Opening the offer is expected to vibrate for 2000 ms.
		assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		click(newJob, R.id.btnAccept);
		Intent job = nextStarted();
		assertEquals(PositiveActivity.class.getName(), job.getComponent().getClassName());
		assertEquals("5 Oak Street", job.getStringExtra("address1"));
		assertEquals("5551234", job.getStringExtra("telephone"));
		// The prefs key is addressName with a capital N, while the intent extra is addressname;
		// both are checked as spelled.
		assertEquals("Oak Hall", sp.getString("addressName", null));
		assertEquals(Utils.Status.ACCEPTED.getStatus(), standIn.driver(DRIVER).status);
		assertTrue(newJob.isFinishing());
	}

	@Test
	public void busyEndsTheOfferAsNegative() throws Exception {
		NewJobActivity newJob = offeredJob("5 Oak Street");
		click(newJob, R.id.btnBusy);
		waitFor(newJob::isFinishing);
		// ended is the server's list of ended jobs; a busy answer is recorded as "Negative".
		assertEquals("Negative", standIn.driver(DRIVER).ended.get(0).how);
		assertEquals(Utils.Status.BUSY.getStatus(), sp.getInt("current_driver_status", 0));
	}

	@Test
	public void aFailedAcceptIsToldAndTheOfferCanStillBeCancelled() throws Exception {
		NewJobActivity newJob = offeredJob("5 Oak Street");
		// The ring is released once; using it after that throws, as on a device.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(newJob, "mp")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// With the server stopped, the accept call fails; the screen must stay open and keep
		// watching the status.
		standIn.stop();
		click(newJob, R.id.btnAccept);
		waitFor(() -> newJob.getString(R.string.unable_update).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(newJob.isFinishing());
		// A change to ACTIVE, seen within three seconds of looper time, cancels the offer and
		// closes the screen.
		sp.edit().putInt("current_driver_status", Utils.Status.ACTIVE.getStatus()).commit();
		after(3);
		assertTrue(newJob.isFinishing());
	}

	@Test
	public void aStatusBackToActiveCancelsTheJobOnEachJobScreen() throws Exception {
		loggedIn();
		List<Class<? extends Activity>> screens = Arrays.asList(NewJobActivity.class, PositiveActivity.class, FinishedActivity.class);
		for (Class<? extends Activity> screen : screens) {
			// Each screen starts with status POSITIVE and job_status true. Three seconds with no
			// change must leave it open; ACTIVE must then close it, show job_cancelled, go home
			// and clear job_status.
			sp.edit().putInt("current_driver_status", Utils.Status.POSITIVE.getStatus()).putBoolean("job_status", true).commit();
			Activity activity = start(screen);
			after(3);
			assertFalse(activity.isFinishing());
			sp.edit().putInt("current_driver_status", Utils.Status.ACTIVE.getStatus()).commit();
			after(3);
			assertTrue(screen.getSimpleName(), activity.isFinishing());
			assertEquals(activity.getString(R.string.job_cancelled), ShadowToast.getTextOfLatestToast());
			assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertFalse(sp.getBoolean("job_status", true));
		}
	}

	@Test
	public void theJobScreenShowsTheJobCallsTheCustomerAndConfirmsIt() throws Exception {
		PositiveActivity job = start(PositiveActivity.class, acceptedJob("5551234"));
		assertEquals(job.getString(R.string.addressLabel, "5 Oak Street"), text(job, R.id.tvAddress));
		assertEquals(job.getString(R.string.addressnameLabel, "Oak Hall"), text(job, R.id.tvAddressName));
		assertEquals(job.getString(R.string.commentLabel, "Ring twice"), text(job, R.id.tvComments));
		assertEquals(job.getString(R.string.customerLabel, "VIP"), text(job, R.id.tvCustomerType));
		// The telephone label shows the last four digits: 5551234 becomes 1234.
		assertEquals(job.getString(R.string.TelLabel, "1234"), text(job, R.id.tvTelephone));

		// A call the service refuses (it knows no driver 99) leaves the button as it was.
		sp.edit().putInt("driver", 99).commit();
		// The button text is kept to confirm the failed call leaves it unchanged.
		String call = text(job, R.id.btnCall);
		click(job, R.id.btnCall);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> job.getString(R.string.try_again_text).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(call, text(job, R.id.btnCall));
		sp.edit().putInt("driver", DRIVER).commit();
		click(job, R.id.btnCall);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After a successful call, the button reads call_again.
		waitFor(() -> text(job, R.id.btnCall).equals(job.getString(R.string.call_again)));

		// Back is ignored on the job screen while the job is running.
		job.onBackPressed();
		assertFalse(job.isFinishing());

		click(job, R.id.btnPositive);
		// The positive button reports POSITIVE to the server before FinishedActivity is opened.
		waitFor(() -> standIn.driver(DRIVER).status == Utils.Status.POSITIVE.getStatus());
		Intent finish = nextStarted();
		assertEquals(FinishedActivity.class.getName(), finish.getComponent().getClassName());
		// The job ends on the finish screen; this screen no longer watches for a cancellation.
		sp.edit().putInt("current_driver_status", Utils.Status.ACTIVE.getStatus()).commit();
		after(3);
		assertFalse(job.isFinishing());
	}

	@Test
	public void missingOrShortJobDetailsShowNA() throws Exception {
		// Missing extras show NA; a three-digit number is too short for the four-digit telephone
		// label, so it shows NA as well.
		PositiveActivity job = start(PositiveActivity.class, new Intent(app, PositiveActivity.class).putExtra("telephone", "123"));
		assertEquals(job.getString(R.string.TelLabel, "NA"), text(job, R.id.tvTelephone));
		assertEquals(job.getString(R.string.addressLabel, "NA"), text(job, R.id.tvAddress));
		job = start(PositiveActivity.class, new Intent(app, PositiveActivity.class).putExtra("address1", "1 Elm Road"));
		assertEquals(job.getString(R.string.TelLabel, "NA"), text(job, R.id.tvTelephone));
		assertEquals(job.getString(R.string.commentLabel, "NA"), text(job, R.id.tvComments));
	}

	@Test
	public void mapOpensTheMapsAppWhereItIsInstalled() throws Exception {
		PositiveActivity job = start(PositiveActivity.class, acceptedJob("5551234"));
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		// Registering the maps activity with an ACTION_VIEW filter makes it resolvable, so the map
		// intent is aimed at that component.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, new IntentFilter(Intent.ACTION_VIEW));
		click(job, R.id.btnMap);
		Intent map = shadowOf(job).getNextStartedActivity();
		assertEquals(maps, map.getComponent());
		// The address is URL-encoded into the daddr parameter, so its spaces become %20.
		assertEquals("http://maps.google.com/maps?daddr=5%20Oak%20Street", map.getData().toString());
	}

	@Test
	public void aJobAlreadyPositiveGoesStraightToTheFinishScreen() throws Exception {
		PositiveActivity job = start(PositiveActivity.class, acceptedJob("5551234"));
		// With the local status already POSITIVE, the button makes no server call: the server
		// stays ACCEPTED and FinishedActivity is started for a result.
		sp.edit().putInt("current_driver_status", Utils.Status.POSITIVE.getStatus()).commit();
		click(job, R.id.btnPositive);
		assertEquals(FinishedActivity.class.getName(), shadowOf(job).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(Utils.Status.ACCEPTED.getStatus(), standIn.driver(DRIVER).status);
	}

	@Test
	public void finishingTheJobCompletesItAndReturnsHome() throws Exception {
		acceptedJob("5551234");
		// Moves the server's job to positive first so that finishing can record it as Completed.
		soap("UpdateJobStatus", "intDriver", DRIVER, "intJobStatus", Utils.JobStatus.POSITIVE.getJobStatus());
		sp.edit().putInt("current_driver_status", Utils.Status.POSITIVE.getStatus()).commit();
		FinishedActivity finish = start(FinishedActivity.class);
		click(finish, R.id.btnFinished);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(sure).getMessage().toString());
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the confirmation, the server records the job as Completed and the driver as
		// ACTIVE.
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("Completed", standIn.driver(DRIVER).ended.get(0).how);
		assertEquals(Utils.Status.ACTIVE.getStatus(), standIn.driver(DRIVER).status);
		assertTrue(finish.isFinishing());
	}

	@Test
	public void goingBackFromTheFinishScreenClosesItAndTheJobScreen() throws Exception {
		PositiveActivity job = start(PositiveActivity.class, acceptedJob("5551234"));
		click(job, R.id.btnPositive);
		Intent finishIntent = nextStarted();
		FinishedActivity finish = start(FinishedActivity.class, finishIntent);
		click(finish, R.id.btnGoBack);
		waitFor(finish::isFinishing);
		// Going back returns RESULT_OK and leaves the server's driver status at ACCEPTED.
		assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
		assertEquals(Utils.Status.ACCEPTED.getStatus(), standIn.driver(DRIVER).status);
		// Delivering that result to the job screen, under the request its positive button made,
		// closes it too.
		shadowOf(job).receiveResult(finishIntent, Activity.RESULT_OK, null);
		assertTrue(job.isFinishing());
	}
}
