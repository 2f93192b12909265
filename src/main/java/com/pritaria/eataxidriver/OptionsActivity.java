/*
 * Lets the driver switch their status between ACTIVE, BUSY, PROBLEMS and RECESS. Button labels
 * come from prefs, falling back to string resources. A click on a status other than the stored one
 * sends UpdateDriverStatus and notes the choice in current_status. Clicking the status already
 * stored simply closes the screen. statusUpdated writes the choice and a timestamp to prefs only
 * when the server reports success.
 */
package com.pritaria.eataxidriver;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pritaria.eataxidriver.asynctask.UpdateDriverStatus;
import com.pritaria.eataxidriver.utils.Utils;

public class OptionsActivity extends Activity implements View.OnClickListener {

	private Button active, busy, problems, recess;
	private SharedPreferences sp;
	/**
	 * Status requested by the latest click; it reaches prefs only after a successful update.
	 */
	private int current_status = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		bindComponents();
		addListeners();
		init();
	}
	
	private void addListeners(){
		active.setOnClickListener(this);
		recess.setOnClickListener(this);
		problems.setOnClickListener(this);
		busy.setOnClickListener(this);
	}
	
	private void init(){
		sp = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		showOptionsText();
		// Read after the labels are set; a missing value defaults to ACTIVE.
		current_status = sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus());
	}
	
	public void showOptionsText(){
		recess.setText(sp.getString("recess", getString(R.string.recess)));
		active.setText(sp.getString("active", getString(R.string.active)));
		problems.setText(sp.getString("problems", getString(R.string.problem)));
		busy.setText(sp.getString("busy", getString(R.string.busy)));		
	}
	
	private void bindComponents(){
		active = (Button) findViewById(R.id.btnActive);
		problems = (Button) findViewById(R.id.btnProblem);
		busy = (Button) findViewById(R.id.btnBusy);
		recess = (Button) findViewById(R.id.btnRecess);	
	}
	
	@Override
	public void onClick(View v) {
		// Each of the four branches has the same shape. With no network it only shows a toast;
		// with the stored status already equal to the button's, it just closes.
		if(v == active)
			if(Utils.isNetworkAvailable(this))
				if(sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus())!= 
				Utils.Status.ACTIVE.getStatus()){
					new UpdateDriverStatus(this, sp.getString("login_url", null), this).
					execute(sp.getInt("driver", 0), Utils.Status.ACTIVE.getStatus());
					// Set right after the task starts, before its result is known; statusUpdated
					// reads it when the reply comes.
					current_status = Utils.Status.ACTIVE.getStatus();
				}else
					finish();
			else	
				Utils.showToast(this, getString(R.string.no_network_found));
		if(v == busy)
			if(Utils.isNetworkAvailable(this))
				if(sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus())!= 
				Utils.Status.BUSY.getStatus()){
					new UpdateDriverStatus(this, sp.getString("login_url", null), this).
					execute(sp.getInt("driver", 0), Utils.Status.BUSY.getStatus());
					current_status = Utils.Status.BUSY.getStatus();
				}else
					finish();
			else	
				Utils.showToast(this, getString(R.string.no_network_found));
		if(v == problems)
			if(Utils.isNetworkAvailable(this))
				if(sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus())!= 
				Utils.Status.PROBLEMS.getStatus()){
					new UpdateDriverStatus(this, sp.getString("login_url", null), this).
					execute(sp.getInt("driver", 0), Utils.Status.PROBLEMS.getStatus());
					current_status = Utils.Status.PROBLEMS.getStatus();
				}else
					finish();
			else	
				Utils.showToast(this, getString(R.string.no_network_found));
		if(v == recess)
			if(Utils.isNetworkAvailable(this))
				if(sp.getInt("current_driver_status", Utils.Status.ACTIVE.getStatus())!= 
				Utils.Status.RECESS.getStatus()){
					new UpdateDriverStatus(this, sp.getString("login_url", null), this).
					execute(sp.getInt("driver", 0), Utils.Status.RECESS.getStatus());
					current_status = Utils.Status.RECESS.getStatus();
				}else
					finish();
			else
				Utils.showToast(this, getString(R.string.no_network_found));
	}

	public void statusUpdated(int result){
	    // Only 1 counts as success; any other value keeps the screen open so the driver can try
	    // again.
	    if(result == 1){
	    	updateStatus();
			Utils.showToast(this, getString(R.string.status_updated_text));
    		finish();
	    }else
	    	Utils.showToast(this, getString(R.string.unable_update));
	}
	
	/**
	 * All four branches write the same two keys, differing only in the status value. A
	 * current_status that matches none of them writes nothing.
	 */
	private void updateStatus(){
		if (current_status == Utils.Status.ACTIVE.getStatus()){
			sp.edit().putInt("current_driver_status", 
							Utils.Status.ACTIVE.getStatus()).commit();
			sp.edit().putLong("status_time", 
							System.currentTimeMillis()).commit();
		} else if (current_status == Utils.Status.BUSY.getStatus()) {
			sp.edit().putInt("current_driver_status",
							Utils.Status.BUSY.getStatus()).commit();
			sp.edit().putLong("status_time",
							System.currentTimeMillis()).commit();
		} else if (current_status == Utils.Status.PROBLEMS.getStatus()) {
			sp.edit().putInt("current_driver_status",
							Utils.Status.PROBLEMS.getStatus()).commit();
			sp.edit().putLong("status_time",
							System.currentTimeMillis()).commit();
		} else if (current_status == Utils.Status.RECESS.getStatus()) {
			sp.edit().putInt("current_driver_status",
							Utils.Status.RECESS.getStatus()).commit();
			sp.edit().putLong("status_time",
							System.currentTimeMillis()).commit();
		}		
	}
}
