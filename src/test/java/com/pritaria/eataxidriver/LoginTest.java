/*
 * Tests LoginActivity against the server. The screen loads its company list from the server when
 * it starts; loginScreen waits for that and fills the three fields. The tests cover the list
 * itself, a login that saves the driver and opens home, and the checks that block a login before
 * any call. They also cover a refused login, permissions asked for one at a time before the login
 * goes on, the skip for an already logged-in driver, and the retry counter when no server answers.
 */
package com.pritaria.eataxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.pritaria.eataxidriver.model.CompanyModel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 and 2: the company list and the login. */
public class LoginTest extends AppTestBase {

	private LoginActivity loginScreen(String company, String user, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// The typed company is matched against the list, so the fields are filled only once the
		// private companyList field is set.
		waitFor(() -> ReflectionHelpers.getField(login, "companyList") != null);
		((EditText) login.findViewById(R.id.etCompany)).setText(company);
		((EditText) login.findViewById(R.id.etUsername)).setText(user);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		return login;
	}

	@Test
	public void companyListComesFromTheDispatchService() throws Exception {
		LoginActivity login = loginScreen("", "", "");
		List<CompanyModel> companies = ReflectionHelpers.getField(login, "companyList");
		assertEquals(1, companies.size());
		// The company URL is the server's own URL, which the login then calls.
		assertEquals("Test Cabs", companies.get(0).getCompanyName());
		assertEquals(standIn.url(), companies.get(0).getCompanyURL());
	}

	@Test
	public void loginStoresTheDriverAndOpensHome() throws Exception {
		// The leading space and lower case are still expected to match "Test Cabs".
		LoginActivity login = loginScreen(" test cabs", "ann", "pw");
		click(login, R.id.btnLogin);
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(standIn.driver(DRIVER).loggedIn);
		assertEquals(DRIVER, sp.getInt("driver", 0));
		assertEquals(standIn.url(), sp.getString("login_url", null));
		assertTrue(sp.getBoolean("logged_in", false));
		assertEquals("Logged in", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0).extras.getString("android.text"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void emptyFieldsUnknownCompanyAndNoNetworkSendNoLogin() throws Exception {
		// The checks run in order: empty username, empty password, unknown company, then no
		// network; each one stops the login before the next.
		LoginActivity login = loginScreen("Test Cabs", "", "pw");
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.prompt_user_name), ((EditText) login.findViewById(R.id.etUsername)).getError());

		((EditText) login.findViewById(R.id.etUsername)).setText("ann");
		((EditText) login.findViewById(R.id.etPassword)).setText("");
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.prompt_user_password), ((EditText) login.findViewById(R.id.etPassword)).getError());

		((EditText) login.findViewById(R.id.etPassword)).setText("pw");
		((EditText) login.findViewById(R.id.etCompany)).setText("Other Cabs");
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.invalid_company_name), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// A null active network makes the screen report no network before any call.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((EditText) login.findViewById(R.id.etCompany)).setText("Test Cabs");
		click(login, R.id.btnLogin);
		assertEquals(login.getString(R.string.no_network_found), ShadowToast.getTextOfLatestToast());
		// None of these attempts reached the server.
		assertFalse(standIn.driver(DRIVER).loggedIn);
	}

	@Test
	public void refusedLoginShowsLoginFailed() throws Exception {
		LoginActivity login = loginScreen("Test Cabs", "ann", "wrong");
		click(login, R.id.btnLogin);
		// The refusal comes back from the asynchronous login, so the test waits for its dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(login.getString(R.string.login_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(sp.getBoolean("logged_in", false));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void missingPermissionsAreAskedForInTurnThenTheLoginGoesOn() throws Exception {
		shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		LoginActivity login = loginScreen("Test Cabs", "ann", "pw");
		click(login, R.id.btnLogin);
		// Only the first missing permission is requested, and the login waits for the answer.
		assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

		// The test answers location under request code 101 and storage under 102.
		grant(login, 101, android.Manifest.permission.ACCESS_FINE_LOCATION);
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(standIn.driver(DRIVER).loggedIn);

		grant(login, 102, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(standIn.driver(DRIVER).loggedIn);
	}

	/** The user grants the permission in the system's dialog, which answers the activity. */
	private void grant(LoginActivity login, int requestCode, String permission) {
		shadowOf(app).grantPermissions(permission);
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED });
		// Activity delivers permission answers under this internal result name; routing through it
		// reaches onRequestPermissionsResult the way the platform does.
		shadowOf(login).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
	}

	@Test
	public void aLoggedInDriverGoesStraightHome() throws Exception {
		loggedIn();
		// finish() in onCreate skips the rest of the lifecycle.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		// The driver is sent straight on to HomeActivity.
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void companyListTriesEachServerOnceAndALoginTapLoadsItAgain() throws Exception {
		List<Runnable> tasks = new ArrayList<>();
		// Tasks are queued and run by hand, one per step, instead of on the pool.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		int deadPort;
		// Binding port 0 and then closing the socket gives a port with nothing listening, so
		// proxied calls fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", "" + deadPort);
		LoginActivity login = start(LoginActivity.class);
		// Each failed load raises counter and schedules another try until the third wraps it to 0
		// and stops: counter goes 1, 2, 0, no task is left, and a no_network toast is shown.
		for (int counter = 1; counter <= 3; counter++) {
			tasks.remove(0).run();
			idle();
			assertEquals(counter % 3, sp.getInt("counter", -1));
			assertNull(ReflectionHelpers.getField(login, "companyList"));
		}
		assertTrue(tasks.isEmpty());
		assertEquals(login.getString(R.string.no_network_found), ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.etCompany)).setText("Test Cabs");
		((EditText) login.findViewById(R.id.etUsername)).setText("ann");
		((EditText) login.findViewById(R.id.etPassword)).setText("pw");
		// A login tap with no list loads it again. The first try fails and sets counter to 1; the
		// next runs with the proxy back on the server, loads one company and resets counter to 0.
		click(login, R.id.btnLogin);
		tasks.remove(0).run();
		idle();
		assertEquals(1, sp.getInt("counter", -1));
		System.setProperty("http.proxyPort", "" + standIn.port());
		tasks.remove(0).run();
		idle();
		assertEquals(0, sp.getInt("counter", -1));
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(login, "companyList")).size());
		assertTrue(tasks.isEmpty());
	}
}
