/*
 * Shows the end-of-job screen, where the driver either marks the job finished or sends it back to
 * the accepted state, while polling the stored driver status. onCreate binds the two buttons,
 * loads the "MyPrefs" preferences and schedules the runnable three seconds out. The runnable
 * repeats every three seconds until the stored status reads ACTIVE. Then it clears job_status,
 * plays the cancelled sound and returns to HomeActivity. Button presses start UpdateJobStatus with
 * the driver id and a job status code. statusUpdated takes a returned status and closes the screen
 * for ACTIVE or ACCEPTED, and onDestroy drops any pending poll.
 */
package com.pritaria.eataxidriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.pritaria.eataxidriver.asynctask.UpdateJobStatus;
import com.pritaria.eataxidriver.utils.Utils;

/**
 * @ClassName: FinishedActivity
 * @Description: Job finished screen, the user updates the job status in this screen.
 */
public class FinishedActivity extends Activity implements View.OnClickListener {
    private Button finish;
    /**
     * Stays null until init() runs in onCreate; the runnable first fires 3000 ms later, so it
     * always reads an initialised instance.
     */
    private SharedPreferences sp = null;
    private Button back;
    private final long REFRESH_EVERY_THREE_SECONDS = 3000;
    private int result_status = 0;
    /**
     * Created on the main thread when the activity is constructed, so the runnable runs on the UI
     * thread and may show toasts and start activities.
     */
    private Handler handler = new Handler();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A missing key defaults to ACTIVE, so without a stored status the screen closes on
            // the first tick, 3000 ms after onCreate.
            if (sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus()) == Utils.Status.ACTIVE.getStatus()) {
                // commit writes synchronously, so job_status is false on disk before HomeActivity
                // starts.
                sp.edit().putBoolean("job_status", false).commit();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                Utils.showToast(FinishedActivity.this, getString(R.string.job_cancelled));
                Intent intent = new Intent(FinishedActivity.this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Utils.startCancelledMusic(FinishedActivity.this);
                setResult(RESULT_OK);
                finish();
            } else {
                // This is the only re-post, so polling continues every 3000 ms for as long as the
                // stored status differs from ACTIVE.
                handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish);
        bindComponents();
        init();
        addListeners();
        // The first check is delayed rather than posted at once, so the screen stays up at least
        // three seconds.
        handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
    }

    /**
     * Registers this activity as click listener for the buttons
     */
    private void addListeners() {
        finish.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    /**
     * Initializing the sharedPreferences instance
     */
    private void init() {
        sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
    }

    /**
     * Binding the layout components
     */
    private void bindComponents() {
        finish = (Button) findViewById(R.id.btnFinished);
        back = (Button) findViewById(R.id.btnGoBack);
    }

    /**
     * Invoked by OnClickListener while any button in this screen is clicked and the corresponding action is performed
     */
    @Override
    public void onClick(View v) {
        if (v == back) {
            if (Utils.isNetworkAvailable(this)) {
                // Returns the job to ACCEPT for the stored driver id (0 if missing);
                // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind
                // other AsyncTasks on the serial default executor.
                new UpdateJobStatus(this, sp.getString("login_url", null), this, false, false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getInt("driver", 0), Utils.JobStatus.ACCEPT.getJobStatus());
            } else {
                Utils.showToast(this, getString(R.string.no_network_found));
            }
        }
        if (v == finish) {
            if (Utils.isNetworkAvailable(this)) {
                // Network is checked before the dialog opens, not when Yes is pressed; only Yes
                // sends the FINISH status, and No just closes the dialog.
                showFinishDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UpdateJobStatus(FinishedActivity.this, sp.getString("login_url", null), FinishedActivity.this, false, false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getInt("driver", 0), Utils.JobStatus.FINISH.getJobStatus());
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                Utils.showToast(this, getString(R.string.no_network_found));
            }
        }
    }

    /**
     * Invoked for showing a finish dialog when user click the finish button
     */
    private void showFinishDialog(DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("Are you sure?").setTitle(null).setPositiveButton("Yes", yesListener).setNegativeButton("No", noListener).create();
        alertDialog.show();
    }

    /**
     * Invoke by updateJobStatus AsyncTask once getting the response from server this method finishes the activity
     */
    public void statusUpdated(int status) {
        // ACTIVE goes home with a toast and stops polling; ACCEPTED only closes with RESULT_OK;
        // any other status leaves the screen open and polling.
        result_status = status;
        if (status == Utils.Status.ACTIVE.getStatus()) {
            Intent intent = new Intent(FinishedActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Utils.showToast(FinishedActivity.this, getString(R.string.status_updated_text));
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            setResult(RESULT_OK);
            finish();
        }
        if (status == Utils.Status.ACCEPTED.getStatus()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every pending message, which ends the three-second poll once the screen is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
