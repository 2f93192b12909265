/*
 * Holds the app-wide constants and static helpers: the preferences file name, the image directory,
 * date formats, job and driver status codes, location intervals and timeouts. It also wraps
 * platform calls for permission checks, the "Logged in" notification, GPS and network checks,
 * alarm playback, toasts, alert dialogs, MediaStore path lookup and the check for whether
 * AutoService is running. Apart from the shared formatter objects, the helpers keep no state
 * between calls.
 */
package com.pritaria.eataxidriver.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.pritaria.eataxidriver.HomeActivity;
import com.pritaria.eataxidriver.R;
import com.pritaria.eataxidriver.service.AutoService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {
	/**
	 * showNotification and cancelNotification use the same id, so a cancel removes the shown
	 * notification and a second show replaces it.
	 */
	public static int NOTIFICATION_ID = 101;
	public static final String SHARED_PREFS = "MyPrefs";
	public static final String DIR_NAME = "EA Taxi Driver";
	/**
	 * Built once when the class loads; it ends with a separator, so a file name can be appended
	 * directly.
	 */
	public static final String IMAGE_DIRECTORY = Environment
			.getExternalStorageDirectory() + File.separator + DIR_NAME
			+ File.separator;

	// Job Status
	public enum JobStatus {
		/**
		 * Job action codes, numbered apart from Status; for example BUSY is 4 here but 7 in
		 * Status, so the enum used must match the request being sent.
		 */
		BUSY(4), ACCEPT(5), POSITIVE(6), FINISH(1);

		public int status = 0;

		private JobStatus(int status) {
			this.status = status;
		}

		public int getJobStatus() {
			return status;
		}
	}

	/**
	 * The patterns are month/day/year, an ISO-style timestamp with a literal Z, and month/day/year
	 * with a 24-hour time.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy",
			Locale.ENGLISH);
	public static SimpleDateFormat rfc_sdf = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
	public static SimpleDateFormat new_sdf = new SimpleDateFormat(
			"MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);

	// Driver Status
	public enum Status {
		/**
		 * Numeric driver status codes, compared with the fkDriverStatus value from the web
		 * service; AutoService uses ASSIGNED (5) to launch a job and ACTIVE (1) as the default.
		 */
		ACTIVE(1), INACTIVE(2), RECESS(3), BREAK(4), ASSIGNED(5), PROBLEMS(6), BUSY(
				7), POSITIVE(8), ACCEPTED(9);
		public int status = 0;

		private Status(int st) {
			status = st;
		}

		public int getStatus() {
			return status;
		}
	}

	/**
	 * Read by AutoService's location request: updates come every 4000 ms, but no faster than every
	 * 2000 ms.
	 */
	public static long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 2000;
	public static long UPDATE_INTERVAL_IN_MILLISECONDS = 4000;
	public static final String ACTIVE_KEY = "active";
	public static final String BUSY_KEY = "busy";
	public static final String RECESS_KEY = "recess";
	public static final String PROBLEMS_KEY = "problems";
	public static long INTERVAL_SIX_SECONDS = 6000;
	public static final int TIME_OUT = 10000;

	/**
	 * Checks only the runtime grant of fine location.
	 */
	public static boolean IsLocationPermission(Context context) {
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}
	
	public static boolean IsExternalStoragePermission(Context context) {
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}

	/**
	 * Shows the "Logged in" notification which opens HomeActivity
	 */
	public static void showNotification(Context ctx) {
		// NEW_TASK together with CLEAR_TASK makes a tap replace the app's task with HomeActivity.
		// With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and
		// updated.
		NotificationManager manager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(ctx, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder b;
			// Channels exist only from Android O onward; creating one again with the same id keeps
			// the settings the user already has.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		     NotificationChannel chan = new NotificationChannel("my_channel_01","EA SOFTWARE", NotificationManager.IMPORTANCE_HIGH);
		      chan.setDescription("Logged in");
		      chan.enableVibration(true);
		      chan.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
		      chan.setShowBadge(false);
		      
		      manager.createNotificationChannel(chan);
			  }

		// The channel id is passed on every version; versions before O ignore it.
		b = new NotificationCompat.Builder(ctx,"my_channel_01");


		b.setContentTitle("EA SOFTWARE").setContentText("Logged in")
       .setSmallIcon(R.drawable.ic_launcher)
		.setContentIntent(pendingIntent);
		
		
	    Notification notification = b.build();
		manager.notify(NOTIFICATION_ID, notification);
			          
	}

	/**
	 * Cancel the notification shown by showNotification
	 */
	public static void cancelNotification(Context ctx) {
		NotificationManager manager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Check if GPS is enabled. Return true if GPS is enabled else return false
	 */
	public static boolean isGpsEnabled(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked; network-based location is not considered.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Check if network is available or not. Returns true if network is
	 * available else returns false
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network when this is null, and the method then returns false.
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		return (activeInfo != null && activeInfo.isAvailable() && activeInfo
				.isConnected());

	}

	/**
	 * Plays the alarm sound. Music volume is set to maximum first so that the
	 * sound is audible
	 * 
	 */
	public static void startCancelledMusic(Context cnt) {
		// Sets the music stream to its maximum and does not restore it afterwards. The player
		// releases itself when playback completes.
		AudioManager audioManager = (AudioManager) cnt
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		// Start sound
		MediaPlayer mp = MediaPlayer.create(cnt, R.raw.industrial_alarm);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

	/**
	 * Show Toast message
	 * 
	 */
	public static void showToast(Context cnt, String msg) {
		Toast.makeText(cnt, msg, Toast.LENGTH_SHORT).show();

	}

	public static void showLog(String TAG, String msg) {
		Log.d(TAG, msg);
	}

	/**
	 * Display a non-cancelable alert message with an OK button
	 * 
	 * @param msg
	 *            Message to show
	 * @param title
	 *            Dialog title
	 */
	public static void showAlertDialog(Context cnt, String msg, String title) {

		// The dialog cannot be cancelled by back or outside taps, so the OK button is the only way
		// to close it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cnt);
		alertDialogBuilder.setMessage(msg).setTitle(title).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}
	
	/**
	 * Queries the MediaStore DATA column for the Uri and returns the value from the first row,
	 * closing the cursor before it returns.
	 */
	public static String getImagePath(Activity act, Uri selectedImageUri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = act.getContentResolver().query(selectedImageUri, projection, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndex(projection[0]));
		cursor.close();
		return path;
	}

	/**
	 * Check whether AutoService is running
	 * 
	 * @return Returns true if service is running
	 */
	public static boolean checkAutoService(Context cxt) {
		// Compares the class name of each running service with AutoService; Integer.MAX_VALUE asks
		// for every running service in the list.
		ActivityManager manager = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (AutoService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
