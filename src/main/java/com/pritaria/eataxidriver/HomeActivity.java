/*
 * Runs the driver's main screen after login. It shows the current status, driver number and queue
 * position from the "MyPrefs" preferences, and leads to options, reports, the profile image, the
 * status info dialog and logout. GPS gates startup: with GPS off, the GPS dialog is shown and any
 * running AutoService is stopped. With GPS on, or once the settings screen returns with it on,
 * startAutoService starts the service and the five-second refresh runnable. onResume either
 * fetches the status through GetDriverStatus or redraws it with updateStatus, which also opens
 * FinishedActivity or PositiveActivity for job states. After logout, showResponse clears the
 * preferences but keeps the login fields.
 */
package com.pritaria.eataxidriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pritaria.eataxidriver.asynctask.GetDriverStatus;
import com.pritaria.eataxidriver.asynctask.Logout;
import com.pritaria.eataxidriver.service.AutoService;
import com.pritaria.eataxidriver.utils.Utils;

import java.io.File;

/**
 * @ClassName: HomeActivity
 * @Description: HomeActivity is the first screen which will be displayed after the successful login.
 */
public class HomeActivity extends Activity implements View.OnClickListener {

    private String TAG = "HomeActivity";
    private Button driverInfo;
    private Button option;
    private Button logout;
    private Button currentStatus;
    private Button driverNo;
    private Button driverQueue;
    private Button jobReports;
    /**
     * username, co_name and password hold the login fields only while showResponse clears and
     * rewrites the preferences.
     */
    private String username;
    private String co_name;
    private String password;
    /**
     * Request codes let onActivityResult tell the gallery pick apart from the return from location
     * settings.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = 101;
    private static final int GPS_REQUEST_CODE = 202;
    private SharedPreferences sp;
    /**
     * The diff fields are filled by findDifference and read right after by showInfoDialog, so
     * findDifference must run first.
     */
    private long diffSeconds;
    private long difference;
    private long diffMinutes;
    private long diffHours;
    private int diffInDays;
    private Handler handler = new Handler();
    /**
     * Stays null until showInfoDialog first runs; the runnable treats non-null as proof that
     * btnCurrentLoc is bound.
     */
    private Dialog dialog = null;
    private Button btnCurrentLoc;
    private Button btnJobReports;

    /**
     * Refreshes the queue position and, once the info dialog was created, the current location every 5 seconds
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (sp.getString("queue_pos", null) != null) {
                // With queue_pos "3" and queue_total "10" this shows "3 of 10"; a missing total
                // falls back to "0".
                driverQueue.setText(sp.getString("queue_pos", "0") + " of " + sp.getString("queue_total", "0"));
            }
            // The field is not reset on dismissal, so after the first dialog the location button
            // keeps being updated even while it is hidden.
            if (dialog != null) {
                btnCurrentLoc.setText(getString(R.string.current_loc, sp.getString("lat", "0.0"), sp.getString("lon", "0.0")));
            }
            // The loop re-posts itself every 5000 ms until onDestroy removes it.
            handler.postDelayed(runnable, 5000);
        }
    };

    /**
     * On creating the activity insatiate the layouts and add listeners to the controls and init the variables
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        bindComponents();
        addListeners();
        init();
        if (!Utils.isGpsEnabled(this)) {
            showGpsDialog();
            // Without GPS the service is stopped, and it only starts again through
            // onActivityResult once GPS is on.
            if (Utils.checkAutoService(this)) {
                stopService(new Intent(this, AutoService.class));
            }
        } else {
            startAutoService();
        }

    }

    /**
     * Starts the AutoService if it is not running yet and starts the periodic refresh.
     */
    private void startAutoService() {
        if (!Utils.checkAutoService(this)) {
            startService(new Intent(this, AutoService.class));
        } else
            Utils.showLog(TAG, "Already Running");
        // The refresh loop starts here, so it only runs once GPS has been confirmed on.
        handler.post(runnable);
    }

    /**
     * Shows the status info dialog with location, last status and its duration.
     */
    private void showInfoDialog() {

        // A missing status_time defaults to 0, so the whole current epoch time counts as the
        // elapsed duration.
        long start = sp.getLong("status_time", 0);
        long current = System.currentTimeMillis();

        findDifference(start, current);
        String status;
        Button btnOK;
        Button btnAddPhoto;
        Button btnLastStatus;

        // Example: a difference of 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds, which takes
        // the third branch. The null branch is reached only when the difference is negative, such
        // as a status_time later than now.
        if (diffHours == 0 && diffMinutes > 0) {
            status = diffMinutes + " minutes" + " and " + diffSeconds + " seconds";
        } else if (diffHours == 0 && diffMinutes == 0) {
            status = diffSeconds + " seconds";
        } else if (diffHours > 0) {
            status = diffHours + " Hours " + diffMinutes + " Minutes" + " and " + diffSeconds + " Seconds";
        } else {
            status = null;
        }

        // A new dialog is built on each call and replaces the field, so the refresh loop updates
        // the newest location button.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.status_info);
        btnCurrentLoc = (Button) dialog.findViewById(R.id.btnCurrentLocation);
        btnCurrentLoc.setText(getString(R.string.current_loc, sp.getString("lat", "0.0"), sp.getString("lon", "0.0")));
        btnJobReports = (Button) dialog.findViewById(R.id.btnJobReports);
        btnJobReports.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without network the button does nothing and shows no message.
                if(Utils.isNetworkAvailable(HomeActivity.this)){
                    Intent intent = new Intent(HomeActivity.this, ReportActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        btnLastStatus = (Button) dialog.findViewById(R.id.btnLastStatus);
        // getCurrentStatus covers only six statuses and returns null for others such as ACCEPTED,
        // so the text can contain "null".
        btnLastStatus.setText(getString(R.string.last_status, getCurrentStatus(sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus())) + ": " + status));
        btnAddPhoto = (Button) dialog.findViewById(R.id.btnAddPhoto);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The picked image comes back in onActivityResult under PICK_IMAGE_REQUEST_CODE;
                // the dialog is dismissed as the picker opens.
                startActivityForResult(openGalleryIntent, PICK_IMAGE_REQUEST_CODE);
                dialog.dismiss();
            }
        });
        btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }


    /**
     * Initialized the preferences
     */
    private void init() {
        sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The status text stays blank until updateStatus fills it.
        currentStatus.setText("");
    }

    /**
     * Invoked by GetDriverStatus Asynctask to update the current status in the screen
     */
    public void updateStatus(){
        // Setting get_options to false makes later onResume calls redraw from stored values
        // instead of fetching again; onResume's default of true makes the first resume fetch.
        sp.edit().putBoolean("get_options", false).commit();
        int driverStatus = sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus());
        // Each status reads its label from the preferences and falls back to a string resource;
        // BREAK and RECESS both read the "recess" key. POSITIVE and ACCEPTED open job screens
        // instead of setting text.
        if (driverStatus == Utils.Status.ACTIVE.getStatus()) {
            currentStatus.setText(sp.getString("active", getString(R.string.active)));
        } else if (driverStatus == Utils.Status.BUSY.getStatus()) {
            currentStatus.setText(sp.getString("busy", getString(R.string.busy)));
        } else if (driverStatus == Utils.Status.BREAK.getStatus()) {
            currentStatus.setText(sp.getString("recess", getString(R.string.recess)));
        } else if (driverStatus == Utils.Status.RECESS.getStatus()) {
            currentStatus.setText(sp.getString("recess", getString(R.string.recess)));
        } else if (driverStatus == Utils.Status.PROBLEMS.getStatus()) {
            currentStatus.setText(sp.getString("problems", getString(R.string.problem)));
        } else if (driverStatus == Utils.Status.INACTIVE.getStatus()) {
            currentStatus.setText(getString(R.string.inactive));
        } else if (driverStatus == Utils.Status.POSITIVE.getStatus()) {
            Intent intent = new Intent(HomeActivity.this, FinishedActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if(driverStatus == Utils.Status.ACCEPTED.getStatus()){
            Intent intent = new Intent(HomeActivity.this, PositiveActivity.class);
            // updateStatus and onResume both start this screen; SINGLE_TOP makes the second start reuse it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Keys are renamed on the way: "addressName" is sent as "addressname" and
            // "customer_type" as "customerType".
            intent.putExtra("address1", sp.getString("address1", null));
            intent.putExtra("telephone", sp.getString("telephone", null));
            intent.putExtra("comments", sp.getString("comments", null));
            intent.putExtra("addressname", sp.getString("addressName", null));
            intent.putExtra("customerType", sp.getString("customer_type", null));
            startActivity(intent);
        }
        // The driver number is set whatever branch ran, with "0" when no username is stored.
        driverNo.setText(getString(R.string.driver_no, sp.getString("username", "0")));
    }

    /**
     * On resuming, fetches or shows the current status and opens the job screen for an accepted job
     */
    @Override
    protected void onResume() {
        super.onResume();
        // get_options defaults to true, so with no stored value the status is fetched from the
        // server.
        if (sp.getBoolean("get_options", true)) {
            new GetDriverStatus(this, sp.getString("login_url", null), this).execute();
        } else {
            updateStatus();
        }
        if (handler == null) {
            handler.post(runnable);
        }
        // Checked on every resume whatever the branch above did, so a stored ACCEPTED status
        // always leads back to the job screen.
        if(sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus()) == Utils.Status.ACCEPTED.getStatus()){
            Intent intent = new Intent(HomeActivity.this, PositiveActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("address1", sp.getString("address1", null));
            intent.putExtra("telephone", sp.getString("telephone", null));
            intent.putExtra("comments", sp.getString("comments", null));
            intent.putExtra("addressname", sp.getString("addressName", null));
            intent.putExtra("customerType", sp.getString("customer_type", null));
            startActivity(intent);
        }
    }

    /**
     * Add click listeners to the buttons in the screen
     */
    private void addListeners() {
        option.setOnClickListener(this);
        logout.setOnClickListener(this);
        driverInfo.setOnClickListener(this);
        jobReports.setOnClickListener(this);
        driverNo.setOnClickListener(this);
    }

    /**
     * Bind all layout components to java controls
     */
    private void bindComponents() {
        driverInfo = (Button) findViewById(R.id.btnDriverStatus);
        option = (Button) findViewById(R.id.btnOptions);
        logout = (Button) findViewById(R.id.btnLogout);
        currentStatus = (Button) findViewById(R.id.btnCurrentStatus);
        driverNo = (Button) findViewById(R.id.btnDriverNo);
        driverQueue = (Button) findViewById(R.id.btnDriverQueue);
        jobReports = (Button) findViewById(R.id.btnReports);
    }

    /**
     * Invoked by OnClickListener while any button in this screen is clicked and the corresponding action is performed
     */
    @Override
    public void onClick(View v) {

        if (v == driverNo) {
            // With driver id 42 this is IMAGE_DIRECTORY + "42.png", the same name ImageActivity
            // saves a newly picked picture under.
            String path = Utils.IMAGE_DIRECTORY + sp.getInt("driver", 0) + ".png";
            String img_name = sp.getInt("driver", 0) + ".png";
            File file = new File(path);
            if (file.exists()) {
                Intent intent = new Intent(HomeActivity.this, ImageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("image_path", path);
                intent.putExtra("image_name", img_name);
                // new_image false makes ImageActivity just show the existing file without saving a
                // copy.
                intent.putExtra("new_image", false);
                startActivity(intent);
            } else {
                Utils.showAlertDialog(HomeActivity.this, getString(R.string.no_image_found), null);
            }
        }
        if (v == jobReports) {
            if (Utils.isNetworkAvailable(this)) {
                Intent intent = new Intent(HomeActivity.this, ReportActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        if (v == option) {
            Intent intent = new Intent(HomeActivity.this, OptionsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        if (v == logout) {
            showLogoutDialog();
        }
        if (v == driverInfo) {
            showInfoDialog();
        }
    }

    /**
     * Handles the logout result; on success clears the preferences except the login data and returns to the login screen.
     */
    public void showResponse(int result) {
        // Only a result of 1 counts as success; any other value shows the retry toast and keeps
        // the session.
        if (result == 1) {
            username = sp.getString("username", null);
            co_name = sp.getString("company_name", null);
            password = sp.getString("password", null);

            // clear removes everything, including login_url, driver id and status, and only the
            // three login strings are written back, each in its own commit.
            sp.edit().clear().commit();
            sp.edit().putString("username", username).commit();
            sp.edit().putString("company_name", co_name).commit();
            sp.edit().putString("password", password).commit();

            if (Utils.checkAutoService(this)) {
                stopService(new Intent(this, AutoService.class));
            }
            // finish is called before LoginActivity is launched; startActivity still works while
            // the activity is finishing.
            finish();
            newActivity(HomeActivity.this);
            Utils.cancelNotification(this);
        } else {
            Utils.showToast(this, getString(R.string.try_again_text));
        }
    }

    /**
     * Invoked for launching the new login activity with CLEAR_TOP
     */
    private void newActivity(HomeActivity homeActivity) {
        Intent intent = new Intent(homeActivity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * invoked a dialog with two option clickable buttons for user to select to exit current activity or go to setting screen.
     */
    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.gps_disabled_text));
        builder.setMessage(getString(R.string.enable_gps));
        // Not cancelable, so the driver must choose settings or exit; exit closes this screen.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.settings_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request code lets onActivityResult check GPS again on return.
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_REQUEST_CODE);
            }
        });

        builder.setNegativeButton(getString(R.string.exit_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Invoked when user clicks the logout button in the home screen
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.logout_text));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (Utils.isNetworkAvailable(HomeActivity.this)) {
                    new Logout(HomeActivity.this, sp.getString("login_url", null), HomeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sp.getInt("driver", 0));
                } else {
                    Utils.showToast(HomeActivity.this, getString(R.string.no_network_found));
                }
            }
        });

        builder.setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called on return from the location settings and when the user selects an image from the picture library for the profile picture
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If GPS is still off the dialog returns, so this repeats until GPS is enabled or the
        // driver exits.
        if (requestCode == GPS_REQUEST_CODE) {
            if (!Utils.isGpsEnabled(this)) {
                showGpsDialog();
            } else {
                startAutoService();
            }
        }
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            // The content URI is passed as a string; ImageActivity parses it, shows it and saves a
            // PNG copy named after the driver id.
            Uri selectedImage = data.getData();
            Intent intent = new Intent(HomeActivity.this, ImageActivity.class);
            intent.putExtra("image_path", selectedImage.toString());
            intent.putExtra("image_name", sp.getInt("driver", 0) + ".png");
            intent.putExtra("new_image", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes only this runnable, which ends the five-second refresh loop.
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Find the difference between the times
     */
    private void findDifference(long start, long end) {

        // Example: 90,000,000 ms gives 0 seconds, 0 minutes and 25 hours, since hours are not
        // wrapped at 24, and 1 day; the day count is only logged.
        difference = end - start;
        diffSeconds = difference / 1000 % 60;
        diffMinutes = difference / (60 * 1000) % 60;
        diffHours = difference / (60 * 60 * 1000);
        diffInDays = (int) (difference / (1000 * 60 * 60 * 24));
        Log.d(TAG, "Difference in days :" + diffInDays);
    }

    /**
     * Returns the label for the given status code
     */
    private String getCurrentStatus(int status) {
        // The labels are fixed English text, unlike updateStatus, which prefers labels stored in
        // the preferences; POSITIVE and ACCEPTED fall through to null.
        if (status == Utils.Status.ACTIVE.getStatus())
            return "Active";
        else if (status == Utils.Status.INACTIVE.getStatus())
            return "InActive";
        else if (status == Utils.Status.BUSY.getStatus())
            return "Busy";
        else if (status == Utils.Status.PROBLEMS.getStatus())
            return "Problems";
        else if (status == Utils.Status.BREAK.getStatus())
            return "Break";
        else if (status == Utils.Status.RECESS.getStatus())
            return "Recess";
        else
            return null;
    }
}
