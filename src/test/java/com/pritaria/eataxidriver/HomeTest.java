/*
 * Drives HomeActivity for a logged-in driver against the server. Start-up starts AutoService and
 * fetches the company's status labels, and the stored status code picks the status text or reopens
 * a job screen. A dialog holds back the service while GPS is off. The status info dialog shows the
 * location and time in status, opens reports and picks a profile picture. The logout tests check
 * which prefs remain, that the service stops and the notification goes, and that a failed logout
 * keeps the session.
 */
package com.pritaria.eataxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.pritaria.eataxidriver.service.AutoService;
import com.pritaria.eataxidriver.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 5, 11 and 12: the home screen, status info, profile picture and logout. */
public class HomeTest extends AppTestBase {

	@Test
	public void homeStartsTheServiceAndShowsTheCompanysStatusLabelDriverAndQueue() throws Exception {
		loggedIn();
		HomeActivity home = start(HomeActivity.class);
		assertEquals(AutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// "Free" is the company's Active label in the data file, so this waits until the labels
		// have come back from the server.
		waitFor(() -> text(home, R.id.btnCurrentStatus).equals("Free"));
		assertEquals("Occupied", sp.getString("busy", null));
		assertEquals(home.getString(R.string.driver_no, "ann"), text(home, R.id.btnDriverNo));
		sp.edit().putString("queue_pos", "2").putString("queue_total", "3").commit();
		// The screen is expected to show the new queue prefs within five seconds of looper time.
		after(5);
		assertEquals("2 of 3", text(home, R.id.btnDriverQueue));
	}

	@Test
	public void gpsOffAsksForTheSettingsOrExit() throws Exception {
		loggedIn();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		HomeActivity home = start(HomeActivity.class);
		// With GPS off, the first dialog shown is the GPS prompt, and no service has been started
		// yet.
		AlertDialog gps = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(home.getString(R.string.gps_disabled_text), shadowOf(gps).getTitle().toString());
		assertNull(shadowOf(app).getNextStartedService());
		gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The result coming back under request code 202 is expected to check GPS again and, now
		// that it is on, start the service.
		shadowOf(home).callOnActivityResult(202, Activity.RESULT_CANCELED, null);
		assertEquals(AutoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void theStatusCodeChoosesTheLabelOrTheJobScreen() throws Exception {
		loggedIn();
		// The labels are seeded straight into the prefs together with get_options false, so each
		// expected text below comes from these values.
		sp.edit().putBoolean("get_options", false).putString("active", "Free").putString("busy", "Occupied")
				.putString("recess", "On break").putString("problems", "Trouble").commit();
		// Paired by index with labels: codes 4 and 3 both expect "On break", and code 2 expects
		// "Inactive", which is not among the seeded labels.
		int[] codes = { 1, 7, 4, 3, 6, 2 };
		String[] labels = { "Free", "Occupied", "On break", "On break", "Trouble", "Inactive" };
		for (int i = 0; i < codes.length; i++) {
			sp.edit().putInt("current_driver_status", codes[i]).commit();
			assertEquals(labels[i], text(start(HomeActivity.class), R.id.btnCurrentStatus));
		}
		// Status POSITIVE sends home on to FinishedActivity; ACCEPTED sends it to PositiveActivity
		// with the stored address1.
		sp.edit().putInt("current_driver_status", Utils.Status.POSITIVE.getStatus()).commit();
		start(HomeActivity.class);
		assertEquals(FinishedActivity.class.getName(), lastStarted().getComponent().getClassName());
		sp.edit().putInt("current_driver_status", Utils.Status.ACCEPTED.getStatus()).putString("address1", "1 Elm Road").commit();
		start(HomeActivity.class);
		Intent job = lastStarted();
		assertEquals(PositiveActivity.class.getName(), job.getComponent().getClassName());
		assertEquals("1 Elm Road", job.getStringExtra("address1"));
	}

	/**
	 * Drains the queue of started activities and returns the last one, or null if there is none;
	 * the job screen is expected to be the last activity started.
	 */
	private Intent lastStarted() {
		Intent last = null;
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
			last = next;
		return last;
	}

	@Test
	public void statusInfoShowsLocationAndLastStatusAndOpensReports() throws Exception {
		loggedIn();
		// A status time 65 seconds back gives 1 whole minute, so the text starts "1 minutes and "
		// and the seconds depend on run time.
		sp.edit().putString("lat", "1.5").putString("lon", "2.5").putLong("status_time", System.currentTimeMillis() - 65000).commit();
		HomeActivity home = start(HomeActivity.class);
		click(home, R.id.btnDriverStatus);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.current_loc, "1.5", "2.5"), text(info.getWindow().getDecorView(), R.id.btnCurrentLocation));
		assertTrue(text(info.getWindow().getDecorView(), R.id.btnLastStatus).startsWith("Last status: Active: 1 minutes and "));
		// Clears earlier starts so the next started activity is the one opened by the reports
		// button.
		shadowOf(app).clearNextStartedActivities();
		info.findViewById(R.id.btnJobReports).performClick();
		assertEquals(ReportActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		info.findViewById(R.id.btnOK).performClick();
		assertFalse(info.isShowing());
	}

	@Test
	public void aPictureFromTheGalleryBecomesTheProfilePicture() throws Exception {
		loggedIn();
		HomeActivity home = start(HomeActivity.class);
		// With no saved picture, tapping the driver button shows the no-image message.
		new File(Utils.IMAGE_DIRECTORY + DRIVER + ".png").delete();
		click(home, R.id.btnDriverNo);
		assertEquals(home.getString(R.string.no_image_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		File picked = File.createTempFile("picked", ".png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A picture whose gallery row names no readable file is shown but not saved; the host
		// decodes a missing file to null, as a device does.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// gone.png is never written, so the gallery row names a path with no file.
		pick(home, Uri.parse("content://gallery/images/4"), new File(picked.getParent(), "gone.png").getPath());
		assertFalse(new File(Utils.IMAGE_DIRECTORY + DRIVER + ".png").exists());
		pick(home, Uri.parse("content://gallery/images/5"), picked.getPath());
		assertTrue(new File(Utils.IMAGE_DIRECTORY + DRIVER + ".png").exists());

		click(home, R.id.btnDriverNo);
		Intent show = shadowOf(home).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(Utils.IMAGE_DIRECTORY + DRIVER + ".png", show.getStringExtra("image_path"));
	}

	/** Add photo in the status info dialog, the gallery answering with a row that names the path. */
	private void pick(HomeActivity home, Uri uri, String path) {
		// The cursor answers only what is asked of it here: a first row, the DATA column at index
		// 0 holding path, and -1 for any other column.
		shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			public int getColumnIndex(String column) {
				return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1;
			}

			public String getString(int column) {
				return path;
			}

			public void close() {
			}
		});
		click(home, R.id.btnDriverStatus);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAddPhoto).performClick();
		Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// HomeActivity hands the picked image to ImageActivity; starting that activity is what
		// saves or skips the file the caller checks.
		start(ImageActivity.class, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void logoutKeepsOnlyTheLoginFieldsAndReturnsToLogin() throws Exception {
		loggedIn();
		Utils.showNotification(app);
		HomeActivity home = start(HomeActivity.class);
		// Listing AutoService as running lets logout find it and stop it.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, AutoService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// Clears the home screen's service start so only logout's effects are observed.
		shadowOf(app).clearStartedServices();
		click(home, R.id.btnLogout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(standIn.driver(DRIVER).loggedIn);
		// Only the three login fields remain; every other key, including driver and logged_in, is
		// removed.
		assertEquals(Arrays.asList("company_name", "password", "username"), sp.getAll().keySet().stream().sorted().toList());
		assertEquals(AutoService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		// The login screen started from logout's intent is expected to refill the username and
		// company from the kept prefs.
		LoginActivity again = start(LoginActivity.class, login);
		assertEquals("ann", text(again, R.id.etUsername));
		assertEquals("Test Cabs", text(again, R.id.etCompany));
	}

	@Test
	public void aFailedLogoutKeepsTheSession() throws Exception {
		loggedIn();
		HomeActivity home = start(HomeActivity.class);
		// With the server stopped, the logout call fails.
		standIn.stop();
		click(home, R.id.btnLogout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> home.getString(R.string.try_again_text).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(sp.getBoolean("logged_in", false));
		assertFalse(home.isFinishing());
	}
}
