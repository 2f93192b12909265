/*
 * Shows the customer details for a job the driver has accepted and offers three actions: open the
 * address in Maps, ask to call the customer, or mark the job positive. Job details arrive as
 * intent extras, and login URL, driver id and driver status are read from the MyPrefs shared
 * preferences. A handler polls the stored driver status every three seconds and returns the driver
 * to the home screen when the job is cancelled. Marking positive either opens the finished screen
 * directly or waits for an async status update to report back through statusUpdated. Polling is
 * stopped before the finished screen opens, and an OK result from it closes this screen.
 */
package com.pritaria.eataxidriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritaria.eataxidriver.asynctask.CallCustomer;
import com.pritaria.eataxidriver.asynctask.UpdateJobStatus;
import com.pritaria.eataxidriver.utils.Utils;

public class PositiveActivity extends Activity implements View.OnClickListener{
	private SharedPreferences sp;
	private Button positive,map,call;
	private TextView tvAddress,tvAddressName,tvTel,tvCustType,tvComments;
	private String address,addressName,comments,telephone,customerType;
	private final String TAG = "Positive Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.positive);

		bindComponents();
		init();
		addListeners();

		Bundle extras =getIntent().getExtras();
		// With no extras, every label keeps its layout text and the job fields stay null.
		if(extras!=null)
		{
			address = extras.getString("address1");
			if(address!=null)
				Log.d(TAG, address);
			addressName = extras.getString("addressname");
			if(addressName!=null)
				Log.d(TAG, addressName);
			telephone = extras.getString("telephone");
			if(telephone!=null)
				Log.d(TAG, telephone);
			comments = extras.getString("comments");
			if(comments!=null)
				Log.d(TAG, comments);
			customerType = extras.getString("customerType");
			if(customerType!=null)
				Log.d(TAG, customerType);

			tvAddress.setText(getString(R.string.addressLabel, address!=null?address:"NA"));
			tvAddressName.setText(getString(R.string.addressnameLabel, addressName!=null?addressName:"NA"));
			tvComments.setText(getString(R.string.commentLabel, comments!=null?comments:"NA"));
			tvCustType.setText(getString(R.string.customerLabel, customerType!=null?customerType:"NA"));
			if(telephone!=null)
			{
				// Only the last four digits are shown, so "0123456789" displays as "6789".
				tvTel.setText(getString(R.string.TelLabel, getLast4Digits(telephone)));
			}
			else{
				tvTel.setText(getString(R.string.TelLabel, "NA"));
			}
		}

		// handler call for Refresh data

		// the driver status is checked every 3 seconds to detect a cancelled job
		handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);	
	}

	private String getLast4Digits(String number)
	{
		// A number of four or more characters yields its last four, so "1234" is returned whole;
		// anything shorter yields "NA".
		if(number.length()>3)
		{
			return number.substring(number.length()-4, number.length());
		}
		return "NA";
	}

	private void addListeners() {
		positive.setOnClickListener(this);
		map.setOnClickListener(this);
		call.setOnClickListener(this);
	}

	private void init() {
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
	}

	private void bindComponents() {
		positive = (Button)findViewById(R.id.btnPositive);
		map = (Button)findViewById(R.id.btnMap);
		call = (Button)findViewById(R.id.btnCall);

		tvAddress = (TextView)findViewById(R.id.tvAddress);
		tvAddressName = (TextView)findViewById(R.id.tvAddressName);
		tvComments = (TextView)findViewById(R.id.tvComments);
		tvTel = (TextView)findViewById(R.id.tvTelephone);
		tvCustType = (TextView)findViewById(R.id.tvCustomerType);
	}

	@Override
	public void onClick(View v) {
		if(v==map)
		{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("http://maps.google.com/maps?daddr="+Uri.encode(address)));
			// Pinning the Maps class means the intent resolves only when that app is installed;
			// otherwise resolveActivity returns null and the tap does nothing.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			if (intent.resolveActivity(getPackageManager()) != null) {
			    startActivity(intent);
			}
		}

		if(v==call)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.prompt_call_customer));
			// Add the buttons
			builder.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The driver id defaults to 0 and the URL to null when the preferences lack
					// them.
					new CallCustomer(PositiveActivity.this,sp.getString("login_url", null),
							PositiveActivity.this).execute(sp.getInt("driver", 0));
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}

		if(v==positive)
		{
			// The status read defaults to ACTIVE when unset. If the stored status is already POSITIVE,
			// no network call is made. Polling is stopped first so that a later status change
			// cannot send the driver home after the finished screen opens.
			if(sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus())==Utils.Status.POSITIVE.getStatus())
			{
				if(handler!=null)
				{
					handler.removeCallbacksAndMessages(null);
				}
				Intent intent = new Intent(PositiveActivity.this,FinishedActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent,101);
			}
			else
			{
				// The update runs on the thread pool executor, so it does not queue behind other
				// AsyncTasks on the default serial executor.
				if(Utils.isNetworkAvailable(this))
					new UpdateJobStatus(this,sp.getString("login_url", null),this,false,true,false).executeOnExecutor
					(AsyncTask.THREAD_POOL_EXECUTOR, sp.getInt("driver", 0),Utils.JobStatus.POSITIVE.getJobStatus());
				else
					Utils.showToast(this, getString(R.string.no_network_found));
			}
		}


	}

	/**
	 * Nothing in this class calls statusUpdated or callUpdated; they are public entry points for
	 * outside code. The result is compared with a driver Status value, not a JobStatus value.
	 */
	public void statusUpdated(int result)
	{
		if(result==Utils.Status.POSITIVE.getStatus())
		{
			Utils.showToast(this, getString(R.string.status_updated_text));
			// As on the stored-POSITIVE path, polling stops before the finished screen opens.
			if(handler!=null)
			{
				handler.removeCallbacksAndMessages(null);
			}

			// Display finish activity

			Intent intent = new Intent(PositiveActivity.this,FinishedActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 101 must match the check in onActivityResult, or this screen will not
			// close.
			startActivityForResult(intent,101);
		}

		else
		{
			Utils.showToast(this, getString(R.string.unable_update)); 
		}
	}

	public void callUpdated()
	{
		call.setText(getString(R.string.call_again));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==101)
		{
			// Any other result leaves this screen open, and polling is not restarted here.
			if(resultCode==RESULT_OK)
			{
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing callbacks stops the runnable from firing against a destroyed activity.
		if(handler!=null)
		{
			handler.removeCallbacksAndMessages(null);
		}
	}

	private final long REFRESH_EVERY_THREE_SECONDS=3000;
	/**
	 * The handler is created during construction on the main thread, so the runnable runs on the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * These fields are initialized at construction, before onCreate posts the runnable. Each run
	 * either ends the screen or posts itself again, so polling continues until a callback removal
	 * or cancellation.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			// On this screen an ACTIVE status means the job was cancelled. An unset status reads
			// as ACTIVE.
			if(sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus())==Utils.Status.ACTIVE.getStatus()) // means cancelled job
			{
				// commit writes synchronously, so the cleared job flag is stored before the home
				// screen starts.
				sp.edit().putBoolean("job_status", false).commit();
				if(handler!=null)
				{
					handler.removeCallbacksAndMessages(null);
				}
				Utils.showToast(PositiveActivity.this, getString(R.string.job_cancelled));
				Utils.startCancelledMusic(PositiveActivity.this);
				Intent intent =new Intent(PositiveActivity.this,HomeActivity.class);
				// CLEAR_TOP reuses an existing home activity in the task, and finish also removes
				// this screen when no home activity is below it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
			else{
				handler.postDelayed(runnable, REFRESH_EVERY_THREE_SECONDS);
			}

		}
	};

	/**
	 * Back does nothing, so this screen closes only through the finished screen or a detected
	 * cancellation.
	 */
	@Override
	public void onBackPressed() {
		// Block Back Button
	}
}
