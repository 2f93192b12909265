/*
 * Shared setup for the app's Robolectric tests. Before each test it writes a small data file with
 * one company, four status labels and drivers 7 and 8, starts a DispatchStandIn on it and sends
 * HTTP through it with the proxy properties. It also grants the location and storage permissions
 * and turns GPS on, and the server is stopped after each test. The helpers start activities, make
 * SOAP calls straight to the server, and run the main looper and the AsyncTask pool until a
 * condition holds.
 */
package com.pritaria.eataxidriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import dispatch.DispatchStandIn;

/** Starts the dispatch stand-in with the tests' own data and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Driver number given to the data line "driver 7 ann pw"; loggedIn() stores it in the prefs
	 * under driver.
	 */
	static final int DRIVER = 7;
	DispatchStandIn standIn;
	Application app;
	SharedPreferences sp;

	@Before
	public void startStandIn() throws Exception {
		// A fresh file and server for each test keep one test's logins and offers out of the next.
		Path data = Files.createTempFile("dispatch", ".txt");
		Files.write(data, Arrays.asList("company Test Cabs", "label Active Free", "label Busy Occupied", "label Problems Trouble",
				"label Recess On break", "driver 7 ann pw", "driver 8 bob pw2"));
		standIn = new DispatchStandIn(0, data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + standIn.port());
		app = RuntimeEnvironment.getApplication();
		// Tests both seed and inspect the app's state through this preferences file.
		sp = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// Every media source reports a 1000 ms duration and no prepare delay, so players can be
		// prepared without a real sound file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// GPS is on by default; HomeTest turns it off to reach the settings prompt.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void stopStandIn() {
		standIn.stop();
	}

	/** The driver as the stand-in and the prefs know them after a successful login. */
	void loggedIn() throws Exception {
		// The login call marks the driver logged in on the server; the prefs below mirror a
		// finished login, so activities start as if the login screen had been passed.
		soap("Login", "username", "ann", "password", "pw");
		sp.edit().putBoolean("login_result", true).putString("login_url", standIn.url()).putString("username", "ann")
				.putString("company_name", "Test Cabs").putString("password", "pw").putInt("driver", DRIVER)
				.putBoolean("logged_in", true).putInt("current_driver_status", 1).putLong("status_time", System.currentTimeMillis())
				.commit();
	}

	/** A call to the stand-in as a dispatcher's own client would make it; answers the result. */
	String soap(String method, Object... params) throws Exception {
		// params holds name/value pairs; an odd count throws ArrayIndexOutOfBoundsException, and a
		// non-String name throws ClassCastException.
		SoapObject request = new SoapObject("http://tempuri.org/", method);
		for (int i = 0; i < params.length; i += 2)
			request.addProperty((String) params[i], params[i + 1]);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// With dotNet set, ksoap2 writes the parameters in the request's namespace, as ASP.NET
		// services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		// The SOAPAction is the namespace followed by the method name.
		new HttpTransportSE(standIn.url()).call("http://tempuri.org/" + method, envelope);
		return envelope.getResponse().toString();
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	<T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app, type));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the paused main looper's clock and runs every message and delayed runnable due
	 * within that time; tests use it where a screen or service acts after a delay.
	 */
	static void after(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Lets the AsyncTasks' background work end and their results reach the main thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// On Android, AsyncTask's shared pool is a ThreadPoolExecutor, so its active count and
		// queue can be read.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Tries every 10 ms for up to 15 seconds. The condition is checked only when no task is
		// running or queued, and after a second idle() so results posted by the last task have
		// reached the main thread.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			if (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()) {
				idle();
				if (done.getAsBoolean())
					return;
			}
		}
		// Fails with "timed out" instead of returning, so callers need no check of their own.
		assertTrue("timed out", false);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * The lambda stores the intent in a one-element array because captured locals must be
	 * effectively final; each poll takes an intent off the shadow's queue.
	 */
	Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The text of a view of an activity or of a view's tree. */
	static String text(Object root, int id) {
		// root must be an Activity or a View, and the found view must be a TextView; otherwise a
		// ClassCastException is thrown.
		View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((android.widget.TextView) view).getText().toString();
	}
}
