/*
 * A started Android service that, while the stored login flag is set, sends the driver id and last
 * known coordinates to a SOAP web service every four seconds and opens the new job screen when the
 * returned driver status is ASSIGNED. onCreate connects a Google Play services location client,
 * whose callbacks keep the lat and lon fields current. onStartCommand posts the polling runnable
 * to a Handler, and each run starts an AutoUpdate task. That task sends the request on a pool
 * thread, copies queue and job counts from the XML reply into shared preferences, and in
 * onPostExecute records status changes and launches NewJobActivity once per job through the
 * job_status preference. Polling stops when login_result is false or the service is destroyed.
 */
package com.pritaria.eataxidriver.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pritaria.eataxidriver.NewJobActivity;
import com.pritaria.eataxidriver.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.io.StringReader;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AutoService extends Service implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener {
	private static final String TAG = "AutoService";
	/**
	 * Both coordinates stay 0 until the first fix arrives, so polls sent before then carry "0.0"
	 * for latitude and longitude.
	 */
	private double lat;
	private double lon = 0;
	/**
	 * Created during construction, so it is bound to the looper of the thread that creates the
	 * service; the polling runnable and onPostExecute both run on that thread.
	 */
	private Handler handler = new Handler();
	// Set once the new job screen has been launched so that it is not
	// launched again
	private boolean jobStatus = false;
	private Context ctx;
	private SharedPreferences sp;
	private GoogleApiClient mGoogleApiClient;
	private Location mLocation;
	private LocationRequest mLocationRequest;

	@Override
	public void onCreate() {
		super.onCreate();

		ctx = this;
		Log.d(TAG, "Service Created");

		// The same preferences file the rest of the app uses; it supplies login_result, login_url,
		// driver and job_status, and receives the values parsed from each reply.
		sp = getSharedPreferences(Utils.SHARED_PREFS, MODE_PRIVATE);

		// Without Play services no client is built, but polling still runs and sends the zero
		// coordinates.
		if (checkPlayServices()) {
			buildGoogleApiClient();
			createLocationRequest();

			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			}
		} else {
			Utils.showLog(TAG, "Upgrade Google Play Services");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Registers this service both for connection callbacks and for failures; the result of
	 * connect() arrives later through onConnected or onConnectionFailed.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API)
				.build();

	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Utils.showLog(TAG, "Something went wrong with error code :"
						+ resultCode);
			} else {
				Utils.showLog(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Requests high accuracy updates every 4000 ms, but accepts them as often as every 2000 ms,
	 * using the intervals in Utils; this roughly matches the four second poll period.
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(Utils.UPDATE_INTERVAL_IN_MILLISECONDS);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest
				.setFastestInterval(Utils.FAST_INTERVAL_CEILING_IN_MILLISECONDS);
	}

	/**
	 * Called from onConnected, so the client is already connected when updates are requested.
	 */
	public void startLocationUpdates() {
		// The final argument to {@code requestLocationUpdates()} is a
		// LocationListener

			Utils.showLog(TAG, "Starting Location Updates");
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, this);
	}

	/**
	 * Each step checks isConnected, so this can run even when the connection never succeeded; it
	 * ends by stopping the service.
	 */
	public void stopLocationUpdates() {
		Utils.showLog(TAG, "Stopping Location Updates");
		if (mGoogleApiClient != null) {
			// Remove location requests before disconnecting the client.
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, this);
			}
			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
		}
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// First time it will check immediately then will after 4 seconds
		handler.post(run);
		// START_STICKY lets the system recreate the service after it is killed; the intent is not
		// read here, so a null intent on restart changes nothing.
		return START_STICKY;
	}

	/**
	 * One poll step: it checks login, starts a request if the device is online, then reschedules
	 * itself on the same handler.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {

			// Once login_result is false, the runnable is not posted again, so the loop ends here.
			if (sp.getBoolean("login_result", false)) {

				if (Utils.isNetworkAvailable(ctx)) {
					// Reloaded before each request, so the onPostExecute of the task started here
					// sees the launch flag as it stood at this poll.
					jobStatus = sp.getBoolean("job_status", false);
					// The three arguments are the driver id (0 if unset), latitude and longitude,
					// all as strings. THREAD_POOL_EXECUTOR lets tasks run in parallel, so a slow
					// call does not hold back the next poll.
					new AutoUpdate(sp.getString("login_url", null))
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, String
											.valueOf(sp.getInt("driver", 0)),
									String.valueOf(lat), String.valueOf(lon));
				} else {
					// The runnable still reschedules itself after this, so the toast repeats every
					// four seconds while the device stays offline.
					Utils.showToast(ctx, "No Network Available,Try Again");
				}

				// Recursive call runnable to start it after every four seconds
				handler.postDelayed(this, 4000);
			} else {
				stopSelf();
			}
		}
	};

	@Override
	public void onConnected(Bundle connectionHint) {
		// The last known location is read first, so a poll sent right after connecting already has
		// coordinates; then regular updates are requested.
		Utils.showLog(TAG, "Connected");
		
			updateLocation();
			startLocationUpdates();
	
	}

	/**
	 * If no last location exists, lat and lon keep their previous values.
	 */
	private void updateLocation() {
		mLocation = LocationServices.FusedLocationApi
				.getLastLocation(mGoogleApiClient);
		if (mLocation != null) {
			lat = mLocation.getLatitude();
			lon = mLocation.getLongitude();
			Utils.showLog(TAG, "" + lat);
			Utils.showLog(TAG, "" + lon);
		} else {
			Utils.showLog(TAG, "No Last Location Found");
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once; onConnected then reads the location and requests updates again.
		mGoogleApiClient.connect();

	}

	@Override
	public void onLocationChanged(Location location) {
		Utils.showLog(TAG, "onLocationChanged");
		mLocation = location;
		updateLocation();
	}

	/**
	 * Sends the driver's location to the WS and stores the driver status it
	 * returns
	 * 
	 */
	public class AutoUpdate extends AsyncTask<String, Integer, Integer> {
		private final String TAG = "Auto Update Task";
		private final String SOAP_ACTION = "http://tempuri.org/AutoUpdate";
		private final String NAMESPACE = "http://tempuri.org/";
		private final String METHOD_NAME = "AutoUpdate";
		private String URL = null;
		/**
		 * Stays 0 when the call or the parse throws; onPostExecute treats 0 as having no status.
		 */
		private int wsResponse = 0;

		public AutoUpdate(String wsURL) {
			URL = wsURL;
			Log.d("AutoUpdate WS URL", URL);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Log.d("intDriver", params[0]);
			Log.d("Latitude", params[1]);
			Log.d("Longitude", params[2]);

			// The coordinates are saved before the network call, so they are stored even if the
			// request fails.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("lat", params[1]);
			editor.putString("lon", params[2]);
			editor.apply();

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("strCode", "YOUR_STR_CODE");
			// params[0] comes from String.valueOf of an int, so it parses back without error.
			request.addProperty("intDriver", Integer.parseInt(params[0]));
			request.addProperty("latitude", params[1]);
			request.addProperty("longitude", params[2]);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// Makes ksoap2 serialize the request in the form a .NET SOAP endpoint expects.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
			try {
				androidHttpTransport.call(SOAP_ACTION, envelope);
				// The reply is one string that itself holds XML; it is parsed by parseXmlResponse
				// below.
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();

				Log.d("Web Service Response", response.toString());
				wsResponse = parseXmlResponse(response.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return wsResponse;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != 0) {
				int intDriverStatus = result;
				Utils.showLog(TAG, intDriverStatus + "");
				// The default is ACTIVE (1). With no stored status, a first result of 1 writes
				// nothing, but a first result of 5 stores 5 and the time.
				int prev = sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus());
				// Record the time whenever the driver status changes
				if (intDriverStatus != prev) {
					sp.edit()
							.putLong("status_time",
									System.currentTimeMillis())
							.putInt("current_driver_status",
									intDriverStatus).apply();
				}
				Utils.showLog(TAG, intDriverStatus + "");
				Utils.showLog(TAG, jobStatus + "");
				// The flag is saved before the activity starts. The jobStatus field is not changed
				// here; the next poll reloads it from the preference.
				if (intDriverStatus == Utils.Status.ASSIGNED.getStatus()
						&& jobStatus == false) {
					// Set this flag to true so that the new job screen is not
					// launched again.
					sp.edit().putBoolean("job_status", true).apply();
					Intent intent = new Intent(AutoService.this,
							NewJobActivity.class);
					// If NewJobActivity is already in the task, the activities above it are
					// cleared and that instance is reused.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Needed to start an activity from a service
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		}

		/**
		 * This parses server response which is in XML
		 * 
		 * @param data
		 *            XML data from server
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		private int parseXmlResponse(String data)
				throws XmlPullParserException, IOException {
			// Walks every parser event until the end of the document. The tag names are matched
			// without regard to case or depth, so the last matching element wins. fkDriverStatus
			// becomes the return value, which is 0 if it is absent. The queue fields are stored as
			// strings, and completedJobs is stored as an int. nextText leaves the parser on the
			// END_TAG, and next() moves on from there.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns the local name without its prefix, so prefixed
			// tags still match.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(data));
			int eventType = xpp.getEventType();
			int status = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {

					String tag = xpp.getName();

					if (tag.equalsIgnoreCase("fkDriverStatus")) {
						status = Integer.parseInt(xpp.nextText().trim());
					}
					if (tag.equalsIgnoreCase("queuePossition")) {
						sp.edit()
								.putString("queue_pos",
										xpp.nextText().trim()).apply();
					}
					if (tag.equalsIgnoreCase("queueTotal")) {
						sp.edit()
								.putString("queue_total",
										xpp.nextText().trim()).apply();
					}
					if (tag.equalsIgnoreCase("completedJobs")) {
						sp.edit()
								.putInt("completed_jobs",
										Integer.parseInt(xpp.nextText().trim()))
								.apply();
					}
				}
				eventType = xpp.next();
			}

			return status;
		}
	}

	@Override
	public void onDestroy() {
		stopLocationUpdates();
		Log.d(TAG, "Service Destroyed");
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();

	}

}
