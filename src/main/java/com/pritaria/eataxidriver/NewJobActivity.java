/*
 * Alerts the driver to a new job offer and sends back the answer. The window shows over the lock
 * screen and keeps the screen on. The music stream is set to full volume, a ringtone plays and the
 * phone vibrates for two seconds. Accept and Busy send UpdateJobStatus, whose result arrives in
 * statusUpdated. A poll every three seconds reads the stored driver status and treats a return to
 * ACTIVE as a cancelled job. stopRing releases the player at most once, whichever path runs first.
 */
package com.pritaria.eataxidriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.pritaria.eataxidriver.asynctask.UpdateJobStatus;
import com.pritaria.eataxidriver.utils.Utils;

public class NewJobActivity extends Activity implements View.OnClickListener {

	private Button accept, busy;
	private MediaPlayer mp;
	private AudioManager audio;
	private SharedPreferences sp;
	private Vibrator vibrator;

	/**
	 * 3000 ms between checks of the stored driver status.
	 */
	private final long REFRESH_EVERY_THREE_SECONDS = 3000L;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.new_job);
		bindComponents();
		addListeners();
		init();
		// The first check runs three seconds after creation; the runnable reposts itself until the
		// job is cancelled or the activity goes away.
		handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
	}

	private void init() {
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Raises the music stream to its maximum so the ringtone played next is heard at full
		// volume; flag 0 shows no volume UI.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC,
				audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				0);
		mp = MediaPlayer.create(this, R.raw.vibertone);
		mp.start();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(2000);
	}

	private void addListeners() {
		accept.setOnClickListener(this);
		busy.setOnClickListener(this);
	}

	private void bindComponents() {
		accept = (Button) findViewById(R.id.btnAccept);
		busy = (Button) findViewById(R.id.btnBusy);
	}

	/**
	 * Back is ignored, so the screen closes only through the buttons, a cancellation or the server
	 * reply.
	 */
	@Override
	public void onBackPressed() {}

	@Override
	public void onClick(View v) {
		// Both buttons run the same task and differ only in the job status sent; a missing
		// "driver" id is sent as 0.
		if (v == accept)
			if (Utils.isNetworkAvailable(this))
				new UpdateJobStatus(this, sp.getString("login_url", null), this,
						true, false, false).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, sp.getInt("driver", 0),
						Utils.JobStatus.ACCEPT.getJobStatus());
			else
				Utils.showToast(this, getString(R.string.no_network_found));
		if (v == busy)
			if (Utils.isNetworkAvailable(this))
				new UpdateJobStatus(this, sp.getString("login_url", null), this,
						true, false, false).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, sp.getInt("driver", 0),
						Utils.JobStatus.BUSY.getJobStatus());
			else
				Utils.showToast(this, getString(R.string.no_network_found));
	}

	public void statusUpdated(int status) {
		stopRing();
		Utils.showToast(this, getString(status == 0 ? R.string.unable_update : R.string.status_updated_text));
		sp.edit().putBoolean("job_status", false).commit();
		// Other non-zero values leave the screen open with polling still running.
		if (status == Utils.Status.BUSY.getStatus())	
			finish();
		else if (status == Utils.Status.ACCEPTED.getStatus()){
			// Polling stops before leaving, so the runnable cannot fire after the next screen has
			// started.
			if (handler != null)
				handler.removeCallbacksAndMessages(null);	
			Intent intent = new Intent(NewJobActivity.this,
					PositiveActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Each extra copies a value saved in prefs under the key shown; an absent key yields
			// null.
			intent.putExtra("address1", sp.getString("address1", null));
			intent.putExtra("telephone", sp.getString("telephone", null));
			intent.putExtra("comments", sp.getString("comments", null));
			intent.putExtra("addressname", sp.getString("addressName", null));
			intent.putExtra("customerType", sp.getString("customer_type", null));
			startActivity(intent);
			finish();	
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending poll so the runnable does not run against a destroyed activity.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		stopRing();
	}

	/**
	 * Stops and releases the ring once: after a failed update (0) the offer stays on screen, and
	 * a later update, cancellation or destroy must not use the released player.
	 */
	private void stopRing() {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	// Polls the driver status; once it is back to active the job counts as cancelled
	Runnable runnable = new Runnable() {
		public void run() {
			// A missing status defaults to ACTIVE, so it also counts as a cancelled job.
			if (sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus())
					== Utils.Status.ACTIVE.getStatus()) {
				stopRing();
				// commit writes synchronously, so "job_status" is already false when HomeActivity
				// starts.
				sp.edit().putBoolean("job_status", false).commit();
				if (handler != null)
					handler.removeCallbacksAndMessages(null);
				Utils.showToast(NewJobActivity.this,
						getString(R.string.job_cancelled));
				Utils.startCancelledMusic(NewJobActivity.this);
				Intent intent = new Intent(NewJobActivity.this,
						HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else
				handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
		}
	};
}
